/*
 * Introduction screen: a ViewPager shows the PAGES images in order, creating each page's ImageView
 * when the pager asks for it and removing it when the pager lets it go; the OK button closes the
 * activity.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

/**
 * 功能介绍：左右翻看的介绍图片，点确定按钮回到上一个界面（关于我们）。
 */
public class IntroductionActivity extends Activity implements View.OnClickListener {
	/**
	 * 介绍图片，按顺序一页一张
	 */
	private static final int[] PAGES = { R.drawable.lead1, R.drawable.lead2 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_introduction));

		ViewPager viewPager = (ViewPager) findViewById(R.id.introduction_view_pager);
		viewPager.setAdapter(new IntroductionPagerAdapter());
		findViewById(R.id.introduction_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.introduction_ok:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * One full-screen ImageView per entry of PAGES, created when the pager asks for it.
	 */
	private class IntroductionPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The ImageView returned by instantiateItem serves as its own page key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(container.getContext());
			// FIT_XY stretches each image to fill the page and ignores its aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageResource(PAGES[position]);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view means only the pages the pager keeps alive hold images.
			container.removeView((View) object);
		}
	}
}
