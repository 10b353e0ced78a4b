/*
 * Drives a two-level expandable list of product types: each parent type is a group row and its
 * type list supplies the child rows. The list is held by reference and can be swapped through
 * setTypeParentList, which asks the list to redraw. Group and child view methods reuse recycled
 * row views through holders kept in the view tag, then fetch their item through getGroup or
 * getChild. Those getters and the count methods return null or zero instead of indexing out of
 * range when the list, a parent or a child list is absent.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.httpClient.ProductTypeClient.ProductTypeChild;
import com.velvidex.vinew.httpClient.ProductTypeClient.ProductTypeParent;

import java.util.ArrayList;
import java.util.List;

public class ProductTypeListAdapter extends BaseExpandableListAdapter {

	/**
	 * May be null when the list constructor or setTypeParentList is given null; every count and
	 * getter checks for that before indexing.
	 */
	private List<ProductTypeParent> mTypeParentList;

	/**
	 * Caches the name TextView of a group row so a recycled row is not searched again with
	 * findViewById on each bind.
	 */
	class ParentHolder {
		private TextView nameView;

		public ParentHolder(View convertView) {
			this.nameView = (TextView) convertView
					.findViewById(R.id.item_product_type_parent);
		}

		public void setName(String name) {
			nameView.setText(name);
		}
	}

	class ChildHolder {
		private TextView nameView;

		public ChildHolder(View convertView) {
			this.nameView = (TextView) convertView
					.findViewById(R.id.item_product_type_child);
		}

		public void setName(String name) {
			nameView.setText(name);
		}
	}

	public ProductTypeListAdapter() {
		mTypeParentList = new ArrayList<ProductTypeParent>();
	}

	public ProductTypeListAdapter(List<ProductTypeParent> typeParentList) {
		mTypeParentList = typeParentList;
	}

	/**
	 * Replaces the whole backing list by reference, then calls notifyDataSetChanged so the list
	 * asks again for counts and views.
	 */
	public void setTypeParentList(List<ProductTypeParent> typeParentList) {
		mTypeParentList = typeParentList;
		notifyDataSetChanged();
	}

	@Override
	public ProductTypeChild getChild(int parentPosition, int childPosition) {
		// Goes through getChildrenCount first, so a null list, null parent or null type list gives
		// null instead of an exception; a childPosition past the end also gives null.
		return getChildrenCount(parentPosition) == 0 ? null : (childPosition >= mTypeParentList
				.get(parentPosition).getTypeList().size() ? null : mTypeParentList
				.get(parentPosition).getTypeList().get(childPosition));
	}

	@Override
	public long getChildId(int parentPosition, int childPosition) {
		// Group and child IDs are all 0, which only works because hasStableIds reports false.
		return 0;
	}

	@Override
	public View getChildView(int parentPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;

		// A null convertView means no row can be reused, so a new one is built and its holder
		// stored in the tag; otherwise the tag is assumed to hold a ChildHolder.
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(
					parent.getContext(), R.layout.list_item_product_type_child);
			holder = new ChildHolder(convertView);
			convertView.setTag(holder);
		} else
			holder = (ChildHolder) convertView.getTag();

		ProductTypeChild childType = getChild(parentPosition, childPosition);
		// On a null child the reused row keeps whatever name and content description it showed
		// before.
		if (childType != null) {
			holder.setName(childType.getTypeName());
			// The child's type id is stored as the row's content description, so it travels with
			// the view.
			convertView.setContentDescription(childType.getTypeId());
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int parentPosition) {
		// Each null or range check falls to 0: with two parents, position 5 gives 0, and a parent
		// whose type list is null also gives 0.
		return mTypeParentList == null ? 0 : (parentPosition >= mTypeParentList
				.size() ? 0
				: (mTypeParentList.get(parentPosition) == null ? 0 : (mTypeParentList
						.get(parentPosition).getTypeList() == null ? 0
						: mTypeParentList.get(parentPosition).getTypeList()
								.size())));
	}

	@Override
	public ProductTypeParent getGroup(int parentPosition) {
		// A parentPosition at or past the list size gives null, which getGroupView checks before
		// setting the name.
		return getGroupCount() == 0 ? null : (parentPosition < mTypeParentList
				.size() ? mTypeParentList.get(parentPosition) : null);
	}

	@Override
	public int getGroupCount() {
		return mTypeParentList == null ? 0 : mTypeParentList.size();
	}

	@Override
	public long getGroupId(int parentPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int parentPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		ParentHolder holder;

		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(
					parent.getContext(), R.layout.list_item_product_type_parent);
			holder = new ParentHolder(convertView);
			convertView.setTag(holder);
		} else
			holder = (ParentHolder) convertView.getTag();

		ProductTypeParent parentType = getGroup(parentPosition);
		if (parentType != null)
			holder.setName(parentType.getTypeName());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
