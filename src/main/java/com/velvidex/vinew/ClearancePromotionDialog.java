/*
 * Shows a game result in a full-screen, non-cancelable dialog: player image, name, reward and
 * memo. It adds a scrolling announcement of the player's rank and a score image chosen by level.
 * onCreate runs when the dialog is created or first shown; it inflates the layout and finds the
 * views. setGameResult fills them and returns early if called before that. Ranking, share and
 * complete clicks go to the listener passed to the constructor, and the dialog never dismisses
 * itself.
 */
package com.velvidex.vinew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.view.TextViewMarquee;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.GameResultInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 升级/力量转化
 */
public class ClearancePromotionDialog extends Dialog implements View.OnClickListener
{
    /**
     * 监听
     */
    public interface OnClearanceDlgItemClickListener
    {
        /**
         * 排名
         */
        void onPromotionRankingClick();

        /**
         * 分享
         */
        void onPromotionShareClick();

        /**
         * 完成
         */
        void onPromotionCompleteClick();
    }

    /**
     * 用户图片
     */
    private ImageView mUserImg;

    /**
     * 用户名称
     */
    private TextView mUserName;

    /**
     * 奖励VineB数量
     */
    private TextView mRewardVinewBAmountTxt;

    /**
     * 公告
     */
    private TextViewMarquee mRandAnnouncement;

    /**
     * 分数
     */
    private ImageView mScore;

    /**
     * 备注
     */
    private TextView mMemo;

    /**
     * 排名
     */
    private View mBtnRanking;

    /**
     * 分享
     */
    private View mBtnShare;

    /**
     * 完成
     */
    private View mBtnComplete;

    /**
     * 图片选项
     */
    private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().build();

    /**
     * 监听
     */
    private OnClearanceDlgItemClickListener mListener;

    /**
     * 内容
     */
    private View mContentView;

    /**
     * 组合面板
     * 
     * @param context
     * @param listener
     */
    public ClearancePromotionDialog(Context context, OnClearanceDlgItemClickListener listener) {
        super(context, R.style.MyDialog);
        mListener = listener;
    }

    /**
     * 获取内容
     * 
     * @return
     */
    public View getContentView() {
        return mContentView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始布局样式
        mContentView = PhoneDisplayAdapter.computeLayout(getContext(), R.layout.dialog_clearance_promotion);
        // 初始显示样式
        setContentView(mContentView);
        // 设置窗口的内容页面
        LayoutParams lay = getWindow().getAttributes();
        // The window's attributes object is edited directly to fill the screen in both directions
        // and to use the AnimationDialog animations.
        lay.height = LayoutParams.MATCH_PARENT;
        lay.width = LayoutParams.MATCH_PARENT;
        lay.windowAnimations = R.style.AnimationDialog;
        // 用户图片
        mUserImg = (ImageView) findViewById(R.id.result_user_img);
        // 用户名称
        mUserName = (TextView) findViewById(R.id.result_user_name);
        // 奖励VineB数量
        mRewardVinewBAmountTxt = (TextView) findViewById(R.id.reward_vinewb);
        // 公告
        mRandAnnouncement = (TextViewMarquee) findViewById(R.id.game_announcement);
        // 分数
        mScore = (ImageView) findViewById(R.id.result_score);
        // 成绩
        mMemo = (TextView) findViewById(R.id.result_memo);
        // 排名
        mBtnRanking = findViewById(R.id.btn_clearance_ranking);
        // 分享
        mBtnShare = findViewById(R.id.btn_clearance_share);
        // 完成
        mBtnComplete = findViewById(R.id.btn_clearance_complete);
        // 添加关闭事件
        mBtnRanking.setOnClickListener(this);
        mBtnShare.setOnClickListener(this);
        mBtnComplete.setOnClickListener(this);
        // The back key and outside touches do not close the dialog, so only the buttons, through
        // the listener, lead anywhere.
        setCancelable(false);
    }

    /**
     * 设置游戏结果
     * 
     * @param gameResultInfo
     */
    public void setGameResult(GameResultInfo gameResultInfo) {
        // mUserImg is assigned only in onCreate, so a call before the dialog is created fills
        // nothing.
        if (gameResultInfo == null || mUserImg == null) {
            return;
        }
        // 用户图片
        String imgUrl = gameResultInfo.getManSrc();
        ImageLoader.getInstance().displayImage(imgUrl, mUserImg, mOptions);
        // 用户名称
        mUserName.setText(gameResultInfo.getMan());
        // 奖励VineB数量
        mRewardVinewBAmountTxt.setText(gameResultInfo.getVinewb());
        // 游戏公告
        StringBuilder announcement = new StringBuilder();
        // The announcement is the player name, a dash, then the rank sentence. For a player named
        // A at position 3 it becomes "A-您在此次游戏中排名第3名".
        announcement.append(gameResultInfo.getMan()).append("-");
        announcement.append("您在此次游戏中排名第").append(gameResultInfo.getPosition()).append("名");
        mRandAnnouncement.setText(announcement.toString());
        // 分数
        String scoreImgName = "score" + gameResultInfo.getLevel() + ".png";
        // The file name is substituted into the configured base URL with String.format, so that
        // base must hold one format placeholder for the name to appear in the URL.
        String scoreImgUrl = String.format(VinewConfig.ASSETS_GAME_RES_BASE_URL, scoreImgName);
        ImageLoader.getInstance().displayImage(scoreImgUrl, mScore, mOptions);
        // 成绩
        mMemo.setText(gameResultInfo.getMemo());
    }

    @Override
    public void onClick(View v) {
        // Without a listener, every button click is ignored.
        if (mListener == null) {
            return;
        }
        switch (v.getId()) {
        // 排名
        case R.id.btn_clearance_ranking:
            mListener.onPromotionRankingClick();
            break;
        // 分享
        case R.id.btn_clearance_share:
            mListener.onPromotionShareClick();
            break;
        // 完成
        case R.id.btn_clearance_complete:
        // Any view other than ranking or share, including the complete button, is handled as
        // complete.
        default:
            mListener.onPromotionCompleteClick();
            break;
        }
    }
}
