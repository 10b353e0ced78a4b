/*
 * Shows a game result (player image, name, reward, question count and memo) in a full-screen,
 * non-cancelable dialog. Its ranking, share and complete buttons are forwarded to the listener
 * given in the constructor. onCreate runs when the dialog is created or first shown; it inflates
 * the layout and finds the views. setGameResult fills those views and does nothing if called
 * before then. The dialog never dismisses itself, so closing it is left to the listener.
 */
package com.velvidex.vinew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.GameResultInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 闯关冒险/大咖PK结果
 */
public class ClearanceAdventureDialog extends Dialog implements View.OnClickListener
{
    /**
     * 监听
     */
    public interface OnClearanceDlgItemClickListener
    {
        /**
         * 排名
         */
        void onAdventureRankingClick();

        /**
         * 分享
         */
        void onAdventureShareClick();

        /**
         * 完成
         */
        void onAdventureCompleteClick();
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
     * 答题数量
     */
    private TextView mQuestionAmountTxt;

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
    public ClearanceAdventureDialog(Context context, OnClearanceDlgItemClickListener listener) {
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
        // Kept so getContentView can return it; it stays null until onCreate has run.
        mContentView = PhoneDisplayAdapter.computeLayout(getContext(), R.layout.dialog_clearance_adventure);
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
        // 答题数量
        mQuestionAmountTxt = (TextView) findViewById(R.id.result_question_amount);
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
        // The back key and outside touches do not close the dialog, so the buttons and their
        // listener are the only way to act on it.
        setCancelable(false);
    }

    /**
     * 设置游戏结果
     * 
     * @param gameResultInfo
     */
    public void setGameResult(GameResultInfo gameResultInfo) {
        // mUserImg is assigned only in onCreate, so a call made before the dialog is created
        // returns without filling anything.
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
        // 答题数量
        mQuestionAmountTxt.setText(gameResultInfo.getCount());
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
            mListener.onAdventureRankingClick();
            break;
        // 分享
        case R.id.btn_clearance_share:
            mListener.onAdventureShareClick();
            break;
        // 完成
        case R.id.btn_clearance_complete:
        // Any view other than ranking or share, including the complete button, is handled as
        // complete.
        default:
            mListener.onAdventureCompleteClick();
            break;
        }
    }
}
