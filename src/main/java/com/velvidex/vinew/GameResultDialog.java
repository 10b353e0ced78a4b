/*
 * Shows a full-screen, non-cancelable dialog with a finished game's result: player avatar and
 * name, time, overall rate, the player's own answer ratio, reward, rank, score image and memo.
 * onCreate inflates and binds every view and keeps the root in mContentView, exposed by
 * getContentView. setGameResult then fills the views from a GameResultInfo, loading images through
 * ImageLoader from URLs built on VinewConfig.ASSETS_GAME_RES_BASE_URL. Button presses go to the
 * OnResultDlgItemClickListener.
 */
package com.velvidex.vinew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.GameResultInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 游戏结果对话框
 * 
 */
public class GameResultDialog extends Dialog implements View.OnClickListener {

	public interface OnResultDlgItemClickListener {
		void onBackClick();

		void onNextClick();

		void onShareClick();
	}

	/** 用户头像 */
	private ImageView mUserImg;
	/** 用户名称 */
	private TextView mUserName;
	/** 游戏结果时间 */
	private TextView mResultTime;
	/** 所有问题百分比图片 */
	private ImageView mAllQuestionPercentImg;
	/** 所有问题百分比 */
	private TextView mAllQuestionPercentTxt;
	/** 个人问题 百分比图片 */
	private ImageView mQuestionPercentImg;
	/** 个人问题数量 */
	private TextView mQuestionAmountTxt;
	/** 排名 */
	private TextView mRand;
	/** 分值 */
	private ImageView mScore;
	/** 评语 */
	private TextView mMemo;
	/** 奖励 */
	private TextView mRewardVinewBAmountTxt;

	private OnResultDlgItemClickListener mListener;
	/**
	 * Default display options, with no caching set.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().build();

	private View mContentView;
	private View mBtnBack;
	private View mBtnShare;
	private View mBtnNext;

	public GameResultDialog(Context context, OnResultDlgItemClickListener listener) {
		super(context, R.style.MyDialog);
		mListener = listener;
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public View getContentView() {
		return mContentView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContentView = PhoneDisplayAdapter.computeLayout(getContext(), R.layout.dialog_game_result);
		setContentView(mContentView);
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.FILL_PARENT;
		lay.width = WindowManager.LayoutParams.FILL_PARENT;
		lay.windowAnimations = R.style.AnimationDialog;

		mUserImg = (ImageView) findViewById(R.id.result_user_img);
		mUserName = (TextView) findViewById(R.id.result_user_name);
		mResultTime = (TextView) findViewById(R.id.result_user_time);
		mAllQuestionPercentImg = (ImageView) findViewById(R.id.result_all_question_percent_img);
		mAllQuestionPercentTxt = (TextView) findViewById(R.id.result_all_question_percent);
		mQuestionPercentImg = (ImageView) findViewById(R.id.result_question_percent_img);
		mQuestionAmountTxt = (TextView) findViewById(R.id.result_question_amount);
		mRewardVinewBAmountTxt = (TextView) findViewById(R.id.reward_vinewb_amount);
		mRand = (TextView) findViewById(R.id.result_rand);
		mScore = (ImageView) findViewById(R.id.result_score);
		mMemo = (TextView) findViewById(R.id.result_memo);

		mBtnBack = findViewById(R.id.btn_game_result_dialog_back);
		mBtnShare = findViewById(R.id.btn_game_result_dialog_share);
		mBtnNext = findViewById(R.id.btn_game_result_dialog_next);
		mBtnBack.setOnClickListener(this);
		mBtnShare.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		setCancelable(false);
	}

	/**
	 * 设置结果
	 * 
	 * @param gameResultInfo
	 * @param questionAmount 答题总数
	 */
	public void setGameResult(GameResultInfo gameResultInfo, int questionAmount) {
		// The mUserImg check stands in for "views are bound", so calls before onCreate do nothing.
		if (gameResultInfo != null & mUserImg != null) {
			// 成绩
			ImageLoader.getInstance().displayImage(gameResultInfo.getManSrc(), mUserImg, mOptions);
			mUserName.setText(gameResultInfo.getMan());
			mResultTime.setText(gameResultInfo.getTime() + "秒");
			// The rate goes as it is to both the image and the text. For example, a rate of "85"
			// loads "result_dialog_percent_85.png" and shows "85%".
			String imgName = "result_dialog_percent_" + Integer.parseInt(gameResultInfo.getRate()) + ".png";
			String imageUrl = String.format(VinewConfig.ASSETS_GAME_RES_BASE_URL, imgName);
			ImageLoader.getInstance().displayImage(imageUrl, mAllQuestionPercentImg, mOptions);
			mAllQuestionPercentTxt.setText(Integer.parseInt(gameResultInfo.getRate()) + "%");
			// Rounds the player's ratio down to a tenth: 7 correct of 10 gives 70/10 = 7, so
			// "result_dialog_percent_70.png"; 5 of 8 gives 50/8 = 6, so "..._60.png". Multiplying
			// before dividing keeps the integer result from collapsing to 0. questionAmount must
			// be nonzero and count must parse as an integer.
			int questionPercent = Integer.parseInt(gameResultInfo.getCount()) * 10 / questionAmount;
			imgName = "result_dialog_percent_" + (questionPercent * 10) + ".png";
			imageUrl = String.format(VinewConfig.ASSETS_GAME_RES_BASE_URL, imgName);
			ImageLoader.getInstance().displayImage(imageUrl, mQuestionPercentImg, mOptions);
			mQuestionAmountTxt.setText(gameResultInfo.getCount() + "道");
			mRewardVinewBAmountTxt.setText(gameResultInfo.getVinewb());

			// 排名
			mRand.setText(gameResultInfo.getPosition() + "名");

			// The score image follows the level string, e.g. level "3" loads "score3.png".
			imgName = "score" + gameResultInfo.getLevel() + ".png";
			imageUrl = String.format(VinewConfig.ASSETS_GAME_RES_BASE_URL, imgName);
			ImageLoader.getInstance().displayImage(imageUrl, mScore, mOptions);
			// 评语
			mMemo.setText(gameResultInfo.getMemo());
		}
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			switch (v.getId()) {
			case R.id.btn_game_result_dialog_share:
				mListener.onShareClick();
				break;
			case R.id.btn_game_result_dialog_next:
				mListener.onNextClick();
				break;
			// The back button and any unmapped id go to onBackClick; with a null listener, every
			// click is ignored.
			default:
				mListener.onBackClick();
				break;
			}
		}
	}
}
