/*
 * Shows a grid of game levels fetched from the server, drawing each cell as locked or unlocked and
 * opening the game screen when a tap lands on an unlocked cell. Every onResume calls
 * getGameLevels, whose asynchronous handler parses the outer ClientResultInfo with Gson, then
 * parses its detail into a list of GameLevelsBean, and hands that list to onLevelsDataChange to
 * replace the adapter's contents. The inner GameLevelsAdapter both renders the cells and handles
 * taps, reading the one list it owns. Empty responses, server errors, parse errors and network
 * failures each end in a short toast.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.GameLevelsClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏关卡
 *
 */
public class GameLevelsActivity extends Activity implements View.OnClickListener{
	private GridView mGridView;
	private GameLevelsAdapter mAdapter;
	
	private Toast mToast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_game_levels));
		
		mGridView = (GridView) findViewById(R.id.grid_game_level);
		mAdapter = new GameLevelsAdapter();
		mGridView.setAdapter(mAdapter);
		// The adapter doubles as the click listener, so taps are judged against the same list the
		// grid draws.
		mGridView.setOnItemClickListener(mAdapter);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on creation, so coming back from a game reloads the lock
		// states.
		getGameLevels();
	}
	
	private void onLevelsDataChange(List<GameLevelsBean> levelsList) {
		// Clearing before adding makes each reload replace the list instead of appending to it.
		mAdapter.clear();
		mAdapter.addAll(levelsList);
	}
	//--------------------------- 数据请求相关 ------------------------------
	/**
	 * *****************获取游戏关卡***************************
	 */
	private void getGameLevels() {
		GameLevelsClient.post(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// A null or empty body is treated as an access error.
				if (content != null && content.length() != 0) {
					Gson gson = new Gson();
					try {
						ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {}.getType());
						// The grid changes only when the flag is success, the type is
						// TYPE_SUCCESS_DATA and the detail is non-null; a success of any other
						// type changes nothing and shows no toast.
						if (info.isSuccess()) {
							if (info.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)) {
								// 成功 绘制数据
								if (info.getJsonDetail() != null) {
									// The detail is itself a JSON string, parsed separately into
									// the level list.
									List<GameLevelsBean> levelsList = gson.fromJson(info.getJsonDetail(), new TypeToken<List<GameLevelsBean>>() {}.getType());
									onLevelsDataChange(levelsList);
								}
							}
						} else {
							// Uses the server's detail message when present, otherwise a generic
							// access-error text.
							showToast(info.getDetail() == null ? "数据访问异常" : info.getDetail());
						}
					} catch (JsonSyntaxException e) {
						showToast("数据解析失败");
					}
				} else {
					showToast("数据访问异常");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Handles the top-bar buttons: back leaves the screen, rankings opens RankingActivity.
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_rankings:
			Intent intent = new Intent(this, RankingActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}
	
	private void showToast(String msg) {
		try {
			// Builds a new toast on each call; a NullPointerException here is swallowed, so the
			// message is just dropped.
			mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
			
		}
	}
	class GameLevelsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		/**
		 * Changed only through clear and addAll, each of which calls notifyDataSetChanged so the
		 * grid redraws.
		 */
		private List<GameLevelsBean> mLevelsList = new ArrayList<GameLevelsBean>();
		/**
		 * Level-number images are cached in memory and on disk because every cell loads one each
		 * time it is bound.
		 */
		private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		
		public void addAll(List<GameLevelsBean> levelsList) {
			// A null list, such as from a JSON "null" detail, leaves the grid empty but still
			// triggers a redraw.
			if (levelsList != null) {
				mLevelsList.addAll(levelsList);
			}
			notifyDataSetChanged();
		}
		
		public void clear() {
			mLevelsList.clear();
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return mLevelsList.size();
		}

		@Override
		public GameLevelsBean getItem(int position) {
			// Out-of-range positions return null instead of throwing; callers draw a null item as
			// locked.
			GameLevelsBean bean = null;
			try {
				bean = mLevelsList.get(position);
			} catch (IndexOutOfBoundsException e) {}
			return bean;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used; every item reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled view is given, otherwise reuses convertView.
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent, R.layout.grid_item_game_levels);	
			}
			ImageView levelsImg = (ImageView) convertView.findViewById(R.id.item_levels_num);
			// A null item falls back to the locked background.
			if (getItem(position) != null) {
				levelsImg.setBackgroundResource(getItem(position).isLock() ? R.drawable.bg_levels_item_lock : R.drawable.bg_levels_item_unlock);
			}else{
				levelsImg.setBackgroundResource(R.drawable.bg_levels_item_lock);
			}
			
			// The image is chosen by position, not by the level id: position 0 gives
			// "levels_num_1.png", which is inserted into the base URL format.
			String levelsImgName = "levels_num_" + (position+1)  + ".png";
			String imageUrl = String.format(VinewConfig.ASSETS_GAME_RES_BASE_URL, levelsImgName);
			ImageLoader.getInstance().displayImage(imageUrl, levelsImg, mOptions);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Starts the game when the item is missing or unlocked; taps on locked cells do
			// nothing. The mode is always promotion.
			if (getItem(position) == null || !getItem(position).isLock()) {
				Intent intent = new Intent(GameLevelsActivity.this,GameContentActivity.class);
				intent.putExtra(GameContentActivity.GAME_MODE, GameContentActivity.MODE_PROMOTION);
				startActivity(intent);
			}
		}
	}
	
	class GameLevelsBean{
		/**
		 * Gson fills these fields from the JSON keys named in the annotations.
		 */
		@SerializedName("mlevelid")
		private String id;
		@SerializedName("mlocked")
		private String locked;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getLocked() {
			return locked;
		}
		public void setLocked(String locked) {
			this.locked = locked;
		}
		
		public boolean isLock(){
			// Only the exact string "1" unlocks; null or any other value, including "0", counts as
			// locked.
			return (locked == null) ? true : locked.equals("1") ? false : true;
		}
		
	}
}
