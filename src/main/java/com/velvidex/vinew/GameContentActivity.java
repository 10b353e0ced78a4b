/*
 * Runs the quiz game screen: it reads the game mode from the launching intent, defaulting to
 * promotion, and shows a tips dialog whose begin callback fetches a question list through
 * GameClient with a mode-specific handler. Each question is drawn with its own countdown timer.
 * Tapping an option records a UserAnswer; a right answer moves to the next question, while the
 * last right answer or any wrong one submits the whole answer list. The send handlers then choose
 * the result, clearance or game-over dialog, and those dialogs call back here to start a new
 * round, pay for a rebirth, share or leave. mQuestionIndex, mAnswerList, isStart and mTimer are
 * shared by the click handler, the timer and the network callbacks.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.velvidex.utility.AdvancedCountdownTimer;
import com.velvidex.view.QuestionPostionView;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.ClientResultInfo.ClientType;
import com.velvidex.vinew.bean.GameQuestionInfo;
import com.velvidex.vinew.bean.GameResultInfo;
import com.velvidex.vinew.config.MyLog;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.GameClient;
import com.velvidex.vinew.httpClient.GameClient.GameMode;
import com.velvidex.vinew.httpClient.GameClient.UserAnswer;
import com.velvidex.vinew.httpClient.PayVinewbClient;
import com.velvidex.vinew.httpClient.PayVinewbClient.VinewbPayType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces of the dialogs it creates, so every dialog button callback
 * lands in this activity.
 */
public class GameContentActivity extends Activity implements
		GameTipsDialog.OnBeginListener,GameResultDialog.OnResultDlgItemClickListener,GameOverDialog.OnGameOverClickListener,
		ClearancePromotionDialog.OnClearanceDlgItemClickListener,ClearanceAdventureDialog.OnClearanceDlgItemClickListener{
	
	// 游戏模式：游戏模式：闯关（晋级赛）/闯关（冒险赛）
	public static final String GAME_MODE = "gamemode";
	/**
	 * Exposes the GameMode values as strings so a caller can put them under GAME_MODE in the
	 * intent extras; onCreate turns them back into a GameMode with GameMode.fromValue.
	 */
	public static final String MODE_PROMOTION=GameMode.MODE_PROMOTION.value;
	public static final String MODE_ADVENTURE=GameMode.MODE_ADVENTURE.value;
	
	
	/** 总题目比率ImageView */
	private ImageView mAllQuestionPercent;
	/** 当前倒计时时间显示*/
	private TextView mQuestionTime;
	/** 当前获取牛币数量显示*/
	private TextView mQuestionVnb;
	/** 广告ImageView */
	private ImageView mAdImageView;
	/** 当前题目ImageView */
	private QuestionPostionView mQuestionPositionImg;
	/**
	 * Shown only when the current question has a non-empty title; newGame hides it otherwise.
	 */
	private TextView mQuestionTxtTitle;
	/** 判断题选项布局 */
	private View mOptionsLayoutPD;
	/**
	 * True/false answer buttons; newGame tags them with the question's first and second option, so
	 * a click reads the chosen QuestionOption back from the tag.
	 */
	private View mOptionsRight;
	private View mOptionsWrong;
	/** 单选题选项布局 */
	private View mOptionsLayoutXZ;
	/**
	 * Choice views filled in order; newGame hides all four and then shows, tags and labels one
	 * view per option.
	 */
	private TextView mOptionsTxtA;
	private TextView mOptionsTxtB;
	private TextView mOptionsTxtC;
	private TextView mOptionsTxtD;

	/** 题目列表 */
	private List<GameQuestionInfo> mQuestionList;
	/**
	 * Running coin total for this screen, raised by promotion results and by adventure send
	 * replies; it is never reset, so it accumulates over all rounds.
	 */
	private int mHaveQuestionVnb = 0;
	/** 游戏模式,默认晋级赛 */
	private GameMode mGameMode;
	/** 答案列表 */
	private List<UserAnswer>mAnswerList=new ArrayList<GameClient.UserAnswer>();
	
	/** 倒计时间隔 */
	private static final long COUNT_DOWN_INTERVAL = 1000;
	/** 题目当前位置 */
	private int mQuestionIndex = 0;
	/** 题目个数计数 */
	private int mQuestionCount=0;
	/** 题目个数显示 */
	private TextView mQuestionPosition;
	/** 定时器 */
	private MyCountdownTimer mTimer;
	/** 游戏是否开始标志位 */
	private boolean isStart = false;

	/** 游戏开始提示Dialog */
	private GameTipsDialog mTipsDialog;
	/** 结果显示Dialog */
	private GameResultDialog mResultDialog;
	/** 晋级赛闯关成功显示 */
	private ClearancePromotionDialog mClearancePromotionDialog;
	/** 冒险赛闯关成功显示 */
	private ClearanceAdventureDialog mClearanceAdventureDialog;
	/** 游戏GameOver显示 */
	private GameOverDialog mGameOverDialog;

	private Toast mToast;

	/**
	 * The order matters: views are looked up only after setContentView, and the mode is resolved
	 * before GameOverDialog is built because that dialog takes mGameMode.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(
				GameContentActivity.this, R.layout.activity_game_content));

		initView();

		// Promotion is kept when there are no extras or no GAME_MODE key.
		mGameMode = GameMode.MODE_PROMOTION;
		Bundle mBundle = getIntent().getExtras();
		if (mBundle != null && mBundle.containsKey(GAME_MODE)) {
			mGameMode = GameMode.fromValue(mBundle.getString(GAME_MODE));
		}

		// Nothing is fetched here; the first question request waits until the tips dialog calls
		// onBeginListener.
		mTipsDialog = new GameTipsDialog(GameContentActivity.this,
				GameContentActivity.this);
		mTipsDialog.show();
		
		// The tip text is chosen by mode; any other mode keeps the dialog's own text.
		if(mGameMode.equals(GameMode.MODE_PROMOTION)){
			mTipsDialog.setTipsTxt("每答对10道题，会有牛币送哦，点击开始回答问题吧！加油，加油！！！");
		}else if(mGameMode.equals(GameMode.MODE_ADVENTURE)){
			mTipsDialog.setTipsTxt("答对本关题目，会有大量牛币送哦，点击开始回答问题吧！加油，加油！！！");
		}

		mResultDialog = new GameResultDialog(GameContentActivity.this,this);
		mClearancePromotionDialog = new ClearancePromotionDialog(GameContentActivity.this,this);
		mClearanceAdventureDialog = new ClearanceAdventureDialog(GameContentActivity.this,this);
		mGameOverDialog = new GameOverDialog(GameContentActivity.this,this,mGameMode);

	}
	
	

	@Override
	protected void onDestroy() {
		// Cancels the current question's countdown and drops the reference before the activity is
		// destroyed.
		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}



	/**
	 * Must run after setContentView, because every lookup searches the layout set there.
	 */
	private void initView() {
		mAllQuestionPercent = (ImageView) findViewById(R.id.all_question_percent);
		mQuestionPosition = (TextView) findViewById(R.id.question_position);
		mQuestionTime = (TextView) findViewById(R.id.question_time);
		mQuestionVnb = (TextView) findViewById(R.id.question_vnb);

		mAdImageView = (ImageView) findViewById(R.id.game_ad);
		mQuestionPositionImg = (QuestionPostionView)findViewById(R.id.question_position_img);
		mQuestionTxtTitle = (TextView) findViewById(R.id.question_txt_title);

		mOptionsLayoutPD = findViewById(R.id.options_layout_pd);
		mOptionsLayoutXZ = findViewById(R.id.options_layout_xz);
		mOptionsRight = findViewById(R.id.options_right);
		mOptionsWrong = findViewById(R.id.options_wrong);
		mOptionsTxtA = (TextView) findViewById(R.id.options_a);
		mOptionsTxtB = (TextView) findViewById(R.id.options_b);
		mOptionsTxtC = (TextView) findViewById(R.id.options_c);
		mOptionsTxtD = (TextView) findViewById(R.id.options_d);
	}

	/**
	 * 接收到数据变化
	 * */
	private void onPromotionDataChange(List<GameQuestionInfo> questionList) {
		// Used by both fetch handlers. A null list leaves the previous round untouched. A new list
		// resets the index and the answers, re-enables taps and increases mQuestionCount, which
		// adventure mode shows as the round number: after the third successful fetch the label
		// reads 3.
		mQuestionList = questionList;
		if (mQuestionList != null) {
			// 更新数据
			mQuestionIndex = 0;
			mAnswerList.clear();
			isStart = true;
			mQuestionCount++;
			newGame(mQuestionIndex);
		}
	}
	
	/**
	 * 获取游戏结果
	 * */
	private void onGameResult(GameResultInfo gameResultInfo){
		// Promotion adds the returned coins to the total and picks the dialog from the rate: a
		// rate of "200" gives 200 % 100 = 0 and shows the clearance dialog, while "130" gives 30
		// and shows the normal result dialog with the list size. Adventure always shows its
		// clearance dialog.
		if(mGameMode.equals(GameMode.MODE_PROMOTION)){
			mHaveQuestionVnb +=Integer.parseInt(gameResultInfo.getVinewb());
			mQuestionVnb.setText(String.valueOf(mHaveQuestionVnb));
			if(Integer.parseInt(gameResultInfo.getRate())%100==0){
				mClearancePromotionDialog.show();
				mClearancePromotionDialog.setGameResult(gameResultInfo);
			}else{
				mResultDialog.show();
				mResultDialog.setGameResult(gameResultInfo,mQuestionList.size());
			}
		}else if(mGameMode.equals(GameMode.MODE_ADVENTURE)){
			mClearanceAdventureDialog.show();
			mClearanceAdventureDialog.setGameResult(gameResultInfo);
		}
	}

	/**
	 * 开始新游戏
	 * */
	private void newGame(int index) {
		
		
		// index must be a valid position in mQuestionList; callers pass 0 for a new list or an
		// index already checked against the size.
		GameQuestionInfo gameQuestionBean = mQuestionList.get(index);
		
		// The ad image is loaded with mOptions, which caches it in memory and on disc.
		ImageLoader.getInstance().displayImage(gameQuestionBean.getAdurl(), mAdImageView,mOptions);
		
		if(gameQuestionBean.getRate()!=null && !gameQuestionBean.getRate().equals("")){
			// The progress image name comes from the rate modulo 100: a rate of "135" gives
			// "percent_35.png", which is formatted into the base URL. When the rate is empty, the
			// previous image stays.
			String imgName = "percent_"+Integer.parseInt(gameQuestionBean.getRate())%100+".png";
			String imageUrl = String.format(VinewConfig.ASSETS_GAME_RES_BASE_URL,imgName);
			ImageLoader.getInstance().displayImage(imageUrl, mAllQuestionPercent,mResOptions);
		}
		
		// Adventure shows the round counter. Promotion shows position over size: index 2 in a list
		// of 10 reads "3/10" and "题目3".
		if(mGameMode.equals(GameMode.MODE_ADVENTURE)){
			mQuestionPosition.setText(String.valueOf(mQuestionCount));
			String postion = "题目"+mQuestionCount;
			mQuestionPositionImg.setText(postion);
		}else if(mGameMode.equals(GameMode.MODE_PROMOTION)){
			mQuestionPosition.setText(new StringBuilder(String.valueOf(index+1)).append("/")
					.append(String.valueOf(mQuestionList.size())).toString());
			
			String postion = "题目"+(index+1);
			mQuestionPositionImg.setText(postion);
		}
		
		// 倒计时
		long overTime = Long.parseLong(gameQuestionBean.getOverTime())*1000;
		mTimer = new MyCountdownTimer(overTime, COUNT_DOWN_INTERVAL);
		mTimer.start();

		if (gameQuestionBean.getTitle() != null && !gameQuestionBean.getTitle().equals("")) {
			mQuestionTxtTitle.setText(gameQuestionBean.getTitle());
			mQuestionTxtTitle.setVisibility(View.VISIBLE);
		}else{
			mQuestionTxtTitle.setVisibility(View.GONE);
		}

		// Type "1" shows the true/false buttons and type "2" the choice list; any other type
		// leaves both layouts as the previous question left them.
		if (gameQuestionBean.getType().equals("1")) {// 判断题
			mOptionsLayoutPD.setVisibility(View.VISIBLE);
			mOptionsLayoutXZ.setVisibility(View.GONE);
			mOptionsRight.setTag(gameQuestionBean.getOptions().get(0));
			mOptionsWrong.setTag(gameQuestionBean.getOptions().get(1));
		} else if (gameQuestionBean.getType().equals("2")) {// 单选题
			mOptionsLayoutPD.setVisibility(View.GONE);
			mOptionsLayoutXZ.setVisibility(View.VISIBLE);
			TextView[] mOptionsTxt = new TextView[] { mOptionsTxtA, mOptionsTxtB,
					mOptionsTxtC, mOptionsTxtD };
			// 单选题,首先初始化所有选项为不可见
			for (TextView view : mOptionsTxt) {
				view.setVisibility(View.GONE);
			}
			for (int i = 0; i < gameQuestionBean.getOptions().size(); i++) {
				mOptionsTxt[i].setTag(gameQuestionBean.getOptions().get(i));
				mOptionsTxt[i].setVisibility(View.VISIBLE);
				mOptionsTxt[i].setText(gameQuestionBean.getOptions().get(i).getValue());
			}
		}

	}

	/**
	 * 答题触摸监听响应方法
	 * */
	public void onOptionsItemClickListener(View v) {
		// Ignores untagged views and taps after the round has ended. isStart is cleared by a
		// timeout, a wrong answer or a finished list, and is set again only when a new list
		// arrives.
		if (v.getTag() != null
				&& v.getTag() instanceof GameQuestionInfo.QuestionOption
				&& mQuestionIndex < mQuestionList.size() && isStart) {
			GameQuestionInfo.QuestionOption option = (GameQuestionInfo.QuestionOption) v.getTag();
			// The answer is recorded before branching, so the submitted list always ends with the
			// answer just given, right or wrong.
			mAnswerList.add(new UserAnswer(mQuestionList.get(mQuestionIndex).getId()
					,option.getId(),option.getRight()));
			// Stopping the timer here keeps a late timeout from showing the game-over dialog for a
			// question that was already answered.
			mTimer.cancel();// 停止定时器
			if (option.isRight()) {// 此题结果正确
				// With 10 questions, a right answer at index 9 moves the index to 10, which is not
				// below the size, so all 10 answers are submitted.
				mQuestionIndex++;
				if (mQuestionIndex < mQuestionList.size()) {// 题目没有做完
					// 开始下一题
					newGame(mQuestionIndex);
				} else {// 题目做完了
					// 提交答案
					sendChoice(mGameMode,mAnswerList,option.isRight());
					isStart = false;
				}
			} else {// 答题选择错误
				// 提交答案
				sendChoice(mGameMode,mAnswerList,option.isRight());
				isStart = false;
			}

		}
	}

	/**
	 * Adventure uses its own fetch handler; every other mode uses the promotion handler.
	 */
	private void getQuestion(GameMode gameMode){
		AsyncHttpResponseHandler handler;
		if(gameMode.equals(GameMode.MODE_ADVENTURE)){
			handler = mAdventureGetHandler;
		}else{
			handler = mPromotionGetHandler;
		}
		GameClient.postGetQuestion(gameMode,handler);
	}
	
	/**
	 * The right/wrong flag is stored on the shared handler before posting, because the handler's
	 * callbacks read it to decide what to show; it always reflects the most recent submission.
	 */
	private void sendChoice(GameMode gameMode,List<UserAnswer>answerList,boolean optionRight){
		AsyncHttpResponseHandler handler;
		if(gameMode.equals(GameMode.MODE_ADVENTURE)){
			mAdventureSendHandler.setRight(optionRight);
			handler = mAdventureSendHandler;
		}else{
			mPromotionSendHandler.setRight(optionRight);
			handler = mPromotionSendHandler;
		}
		
		GameClient.postSendChoice(gameMode,answerList, handler);
	}
	
	/**
	 * 用vinewb重生
	 * */
	private void payVinewb(){
		// On success, mPayVinewbHandler fetches a new question list, which starts a fresh round.
		PayVinewbClient.post(VinewbPayType.PAY_REBIRTH, "10", "", mPayVinewbHandler);
	}

	/**
	 * 获取题目信息结果转化处理
	 * */
	private AsyncHttpResponseHandler mAdventureGetHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			// Parses in two steps: first the ClientResultInfo envelope, then its jsonDetail string
			// as a question list. Only TYPE_SUCCESS_DATA with a non-null detail starts a round;
			// other success types do nothing, and a failed envelope shows its detail or a fallback
			// toast. Both modes feed onPromotionDataChange.
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				try {
					ClientResultInfo clientResultInfo = gson.fromJson(content,new TypeToken<ClientResultInfo>() {}.getType());
					if(clientResultInfo.isSuccess()){
						if(clientResultInfo.getType().equals(ClientType.TYPE_SUCCESS_DATA)){
							if(clientResultInfo.getJsonDetail()!=null){
								List<GameQuestionInfo> questionList = gson.fromJson(clientResultInfo.getJsonDetail(),new TypeToken<List<GameQuestionInfo>>() {}.getType());
								onPromotionDataChange(questionList);
							}
						}
					}else{
						showToast(clientResultInfo.getDetail()==null?"数据访问异常":clientResultInfo.getDetail());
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
			showToast("网络请求失败，请返回重试");
		}

	};
	
	/**
	 * 获取题目信息结果转化处理
	 * */
	private AsyncHttpResponseHandler mPromotionGetHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			// Same parsing as the adventure fetch handler: a data reply with a detail replaces the
			// question list, and every other outcome only shows a toast or does nothing.
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				try {
					ClientResultInfo clientResultInfo = gson.fromJson(content,new TypeToken<ClientResultInfo>() {}.getType());
					if(clientResultInfo.isSuccess()){
						if(clientResultInfo.getType().equals(ClientType.TYPE_SUCCESS_DATA)){
							if(clientResultInfo.getJsonDetail()!=null){
								List<GameQuestionInfo> questionList = gson.fromJson(clientResultInfo.getJsonDetail(),new TypeToken<List<GameQuestionInfo>>() {}.getType());
								onPromotionDataChange(questionList);
							}
						}
					}else{
						showToast(clientResultInfo.getDetail()==null?"数据访问异常":clientResultInfo.getDetail());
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
			showToast("网络请求失败，请返回重试");
		}

	};

	public AdventureSendHandle mAdventureSendHandler=new AdventureSendHandle() {
		
		@Override
		public void onSuccess(String content) {
			// For a data reply, a right answer parses detail as the coin amount, adds it to the
			// total and fetches the next list at once; a wrong answer shows the game-over dialog
			// with the rebirth offer, and setTimeout(false) marks it as a wrong answer rather than
			// a timeout. A URL reply parses jsonDetail as a GameResultInfo and shows the adventure
			// clearance dialog.
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				try {
					ClientResultInfo clientResultInfo = gson.fromJson(content,new TypeToken<ClientResultInfo>() {}.getType());
					if(clientResultInfo.isSuccess()){
						if(clientResultInfo.getType().equals(ClientType.TYPE_SUCCESS_DATA)){
							if(isRight()){
								mHaveQuestionVnb += Integer.parseInt(clientResultInfo.getDetail());
								mQuestionVnb.setText(String.valueOf(mHaveQuestionVnb));
								getQuestion(mGameMode);
							}else{
								mGameOverDialog.show();
								mGameOverDialog.setTxt("很遗憾，你答错了\n继续加油！！\n"
										+ "支付10枚牛币可以复活继续冒险，登上巅峰！");
								mGameOverDialog.setTimeout(false);
							}
						}else if(clientResultInfo.getType().equals(ClientType.TYPE_SUCCESS_URL)){
							GameResultInfo gameResultInfo = gson.fromJson(clientResultInfo.getJsonDetail(),new TypeToken<GameResultInfo>() {}.getType());
							onGameResult(gameResultInfo);
						}
					}else{
						showToast(clientResultInfo.getDetail()==null?"数据访问异常":clientResultInfo.getDetail());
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
			showToast("网络请求失败，请返回重试");
		}
	};

	/**
	 * Carries the right/wrong flag set by sendChoice before each adventure submission.
	 */
	public class AdventureSendHandle extends AsyncHttpResponseHandler{
		private boolean isRight=false;

		public boolean isRight() {
			return isRight;
		}

		public void setRight(boolean isRight) {
			this.isRight = isRight;
		}
	}
	
	private PromotionSendHandler mPromotionSendHandler = new PromotionSendHandler() {
		
		@Override
		public void onSuccess(String content) {
			// A data reply with a detail is shown as a game result. Any other success type clears
			// the flag, so onFinish shows game over; a failed envelope only shows a toast.
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				MyLog.syso(content);
				try {
					ClientResultInfo clientResultInfo = gson.fromJson(content,new TypeToken<ClientResultInfo>() {}.getType());
					if(clientResultInfo.isSuccess()){
						if(clientResultInfo.getType().equals(ClientType.TYPE_SUCCESS_DATA)){
							if(clientResultInfo.getJsonDetail()!=null){
								GameResultInfo gameResultInfo = gson.fromJson(clientResultInfo.getJsonDetail(),new TypeToken<GameResultInfo>() {}.getType());
								onGameResult(gameResultInfo);
							}
						}else{
							setRight(false);
						}
					}else{
						showToast(clientResultInfo.getDetail()==null?"数据访问异常":clientResultInfo.getDetail());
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
			showToast("网络请求失败，请返回重试");
			MyLog.syso(content);
		}

		@Override
		public void onFinish() {
			// onFinish runs after both success and failure and looks only at the flag, so a failed
			// request after a wrong answer still ends in the game-over dialog.
			if(!isRight()){
				mGameOverDialog.show();
				mGameOverDialog.setTxt("很遗憾，你答错了\n" + "继续加油！");
			}
		}
		
	};
	
	/**
	 * Carries the right/wrong flag set by sendChoice before each promotion submission; onSuccess
	 * may also clear it.
	 */
	public class PromotionSendHandler extends AsyncHttpResponseHandler{
		
		private boolean isRight=false;

		public boolean isRight() {
			return isRight;
		}

		public void setRight(boolean isRight) {
			this.isRight = isRight;
		}
	}

	/**
	 * 用vinewb重生
	 * */
	private AsyncHttpResponseHandler mPayVinewbHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			// A successful payment starts a new round through getQuestion, and
			// onPromotionDataChange resets the index and the answers. A failed envelope shows its
			// detail or a payment fallback message.
			if (content != null && content.length() != 0) {
				Gson gson = new Gson();
				try {
					ClientResultInfo clientResultInfo = gson.fromJson(content,new TypeToken<ClientResultInfo>() {}.getType());
					if(clientResultInfo.isSuccess()){
						getQuestion(mGameMode);
					}else{
						showToast(clientResultInfo.getDetail()==null?"支付异常":clientResultInfo.getDetail());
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
			super.onFailure(error, content);
			showToast("网络请求失败");
		}

		@Override
		public void onFinish() {
			// Dismissed whatever the outcome, so the game-over dialog closes even when the payment
			// fails.
			mGameOverDialog.dismiss();
		}
	};


	// 定时器类
	class MyCountdownTimer extends AdvancedCountdownTimer {
		/**
		 * Shows the full seconds before the first tick: 15000 ms displays "15".
		 */
		public MyCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			mQuestionTime.setText(String.valueOf(millisInFuture/1000));
		}

		/**
		 * 只执行一次
		 */
		public void onFinish() {
			// On timeout the game-over dialog appears. In adventure mode it offers a rebirth and
			// is flagged as a timeout. Clearing isStart makes the tap handler ignore any later
			// taps on this question.
			mQuestionTime.setText("0");
			mGameOverDialog.show();
			if(mGameMode.equals(GameMode.MODE_ADVENTURE)){
				mGameOverDialog.setTxt("很遗憾，时间到了\n"
						+ "继续加油！！\n"+"支付10枚牛币可以复活继续冒险，登上巅峰！");
				mGameOverDialog.setTimeout(true);
			}else{
				mGameOverDialog.setTxt("很遗憾，时间到了\n"
						+ "继续加油！！");
			}
			isStart = false;
		}

		/**
		 * 等间隔执行
		 * */
		public void onTick(long millisUntilFinished, int percent) {
			// Whole seconds are truncated: 14500 ms remaining displays "14".
			mQuestionTime.setText(String.valueOf(millisUntilFinished/1000));
		}
	}

	public void onClick(View v) {
		// Only the top bar back button is handled; any other id is ignored.
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBeginListener() {
		// Starts the first round, then closes the tips dialog.
		getQuestion(mGameMode);
		mTipsDialog.dismiss();
	}



	@Override
	public void onBackClick() {
		// Shared by the result and game-over dialogs, so both are dismissed before the activity
		// leaves.
		mResultDialog.dismiss();
		mGameOverDialog.dismiss();
		onBackPressed();
	}



	@Override
	public void onShareClick() {
		// Shares the result dialog's content view along with a fixed title and text.
		String title = "【玩转牛币】";
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setTitle(title);
		oks.setText("我正在玩游戏赚牛币，你们能比得上我吗？");
		oks.setSite(title);
		oks.setViewToShare(mResultDialog.getContentView());
		oks.show(this);
	}



	@Override
	public void onNextClick() {
		// Next round in promotion mode: a fresh list resets the index and answers, and
		// mQuestionCount increases.
		mResultDialog.dismiss();
		getQuestion(mGameMode);
	}



	@Override
	public void onAgainClick() {
		// Retrying after game over fetches a new list without any payment.
		mGameOverDialog.dismiss();
		getQuestion(mGameMode);
	}



	@Override
	public void onRebirthClick() {
		// The rebirth path pays first; questions are fetched only after the payment request
		// succeeds.
		payVinewb();
	}



	@Override
	public void onPromotionRankingClick() {
		// The promotion and adventure clearance dialogs open the same ranking screen.
		Intent intent = new Intent(this,RankingActivity.class);
		startActivity(intent);
	}



	@Override
	public void onPromotionShareClick() {
		String title = "【玩转牛币】";
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setTitle(title);
		oks.setText("我正在玩游戏赚牛币，你们能比得上我吗？");
		oks.setSite(title);
		// Same share as onShareClick, but shows the promotion clearance dialog's view.
		oks.setViewToShare(mClearancePromotionDialog.getContentView());
		oks.show(this);
	}



	@Override
	public void onPromotionCompleteClick() {
		// Finishing a cleared promotion round leaves the screen instead of fetching more
		// questions.
		mClearancePromotionDialog.dismiss();
		onBackPressed();
	}



	@Override
	public void onAdventureRankingClick() {
		Intent intent = new Intent(this,RankingActivity.class);
		startActivity(intent);
	}



	@Override
	public void onAdventureShareClick() {
		String title = "【玩转牛币】";
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setTitle(title);
		oks.setText("我正在玩游戏赚牛币，你们能比得上我吗？");
		oks.setSite(title);
		// Same share again, using the adventure clearance dialog's view.
		oks.setViewToShare(mClearanceAdventureDialog.getContentView());
		oks.show(this);
	}



	@Override
	public void onAdventureCompleteClick() {
		// Leaves the screen after a cleared adventure round.
		mClearanceAdventureDialog.dismiss();
		onBackPressed();
	}
	
	
	private void showToast(String msg) {
		// Builds the toast from the application context; a NullPointerException while building or
		// showing it is caught and ignored, so the message is just not shown.
		try {
			mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Used for ad images, cached in memory and on disc; mResOptions below uses default options and
	 * is used for the progress image.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.build();
	
	private DisplayImageOptions mResOptions = new DisplayImageOptions.Builder()
	.build(); 
	
}
