/*
 * Drives the game screens end to end under Robolectric against the server the tests talk to: the
 * Vinew B tab's modes, level rounds and adventure rounds with their result, game-over and
 * clearance dialogs, and the ranking screen. The helpers are the shared vocabulary. dialog() and
 * click() act on the latest dialog, await() polls a screen's described text, and answer() taps an
 * option whose tag says whether it is right. Each test first calls AppDriver.awaitStartup() and
 * stores a login, because the server's replies depend on the account's stored coins and level
 * progress.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.velvidex.vinew.bean.GameQuestionInfo;
import com.velvidex.vinew.config.VinewConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Vinew B tab, the game's levels, a round with its dialogs, the ranking. */
public class GameTest extends AppTest {

	/**
	 * The dialog Robolectric saw shown last, which may already be dismissed; it is null before any
	 * dialog has been shown.
	 */
	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks a view inside the latest dialog; it throws if no dialog exists or the id is not in
	 * it.
	 */
	private static void click(int id) {
		dialog().findViewById(id).performClick();
	}

	/**
	 * Polls the screen's whole described text for up to five seconds. On failure the message
	 * carries the full description, so the screen's actual state shows in the test report.
	 */
	private static void await(Activity screen, String text) {
		assertTrue("no " + text + " in\n" + AppDriver.describe(screen),
				AppDriver.waitFor(() -> AppDriver.describe(screen).contains(text), 5000));
	}

	/**
	 * Reads the current text of a TextView on the given screen.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The option a user who knows (or misses) the answer taps. */
	private static void answer(Activity game, boolean right) {
		// The title is saved so the wait below can tell when the next question has replaced it.
		String before = text(game, R.id.question_txt_title);
		// Options are tried in this fixed order, true/false pair first and then A to D, and the
		// first shown one whose tag matches is tapped. Hidden options are skipped because a
		// question shows either the pair or the four choices.
		for (int id : new int[] { R.id.options_right, R.id.options_wrong, R.id.options_a, R.id.options_b,
				R.id.options_c, R.id.options_d }) {
			View option = game.findViewById(id);
			// The tag is the QuestionOption the screen bound to the view, so isRight() decides the
			// choice without reading any text.
			if (option.isShown() && ((GameQuestionInfo.QuestionOption) option.getTag()).isRight() == right) {
				option.performClick();
				// the next question, or a dialog with the server's answer
				AppDriver.waitFor(() -> !before.equals(text(game, R.id.question_txt_title))
						|| dialog() != null && dialog().isShowing(), 5000);
				return;
			}
		}
		// Reached only when no shown option has the wanted rightness.
		throw new AssertionError("no option to tap");
	}

	/**
	 * Confirms the round's begin dialog, then waits for a progress marker such as "1/3", which
	 * shows that the first question has loaded.
	 */
	private static Activity beginRound(Activity game) {
		await(game, "开始答题");
		click(R.id.btn_dialog_tips_begin);
		await(game, "/3");
		return game;
	}

	/**
	 * Tab index 4 is the Vinew B tab, the same index MainScreenTest pairs with btn_mode_promotion.
	 */
	private static MainActivity vinewBTab() {
		MainActivity main = AppDriver.openTab(4);
		return main;
	}

	@Test
	public void vinewBTabPaysForAnAdventureOrOffersTheRechargePage() {
		AppDriver.awaitStartup();
		MainActivity main = vinewBTab();
		// not logged in: every mode asks for a login first
		main.findViewById(R.id.btn_mode_adventure).performClick();
		// With no stored login, the click starts the login screen instead of opening the charge
		// dialog.
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		AppDriver.storeLogin("alice", "123456");
		main.findViewById(R.id.btn_mode_adventure).performClick();
		await(main, "此次游戏会扣除牛币10枚");
		// Playing is paid for on the server, so the game screen starts only when the reply
		// arrives; the wait below covers that.
		click(R.id.btn_dialog_adventure_play);
		assertTrue(AppDriver.waitFor(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null, 5000));
		Activity game = AppDriver.follow();
		await(game, "答对本关题目，会有大量牛币送哦");
		// The game screen learns its mode only from this intent extra.
		assertEquals(GameContentActivity.MODE_ADVENTURE, game.getIntent().getStringExtra(GameContentActivity.GAME_MODE));

		// the ranking by Vinew B shows alice's balance after the stand-in took 10 of her 500
		main.findViewById(R.id.btn_mode_ranking).performClick();
		Activity ranking = AppDriver.follow();
		await(ranking, "通过");
		// The centre radio switches the ranking from levels passed to coin balance. The row shows
		// 490 because the charge took 10 of the 500 the account started with.
		ranking.findViewById(R.id.btn_ranking_type_radio_center).performClick();
		await(ranking, "Alice\n490\n");
		main.findViewById(R.id.btn_mode_promotion).performClick();
		assertEquals(GameLevelsActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		// dave has no Vinew B: the stand-in answers with its recharge page
		AppDriver.storeLogin("dave", "222222");
		main.findViewById(R.id.btn_mode_adventure).performClick();
		click(R.id.btn_dialog_adventure_play);
		// This account has zero coins, so the server refuses the charge and its message is shown
		// in an AlertDialog.
		await(main, "您的牛币不足，请到https://www.vendor.example:35158/recharge充值");
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the positive button's handler start the web screen before it is followed.
		AppDriver.settle(100);
		Activity web = AppDriver.follow();
		assertEquals("https://www.vendor.example:35158/recharge",
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

		// leaving the screen before the payment's reply opens nothing
		org.robolectric.android.controller.ActivityController<MainActivity> left = AppDriver.openTabToClose(4);
		left.get().findViewById(R.id.btn_mode_adventure).performClick();
		click(R.id.btn_dialog_adventure_play);
		// The activity is destroyed while the payment request is still pending, and settle(500)
		// then lets the reply arrive. No activity may be started from the dead screen.
		left.pause().stop().destroy();
		AppDriver.settle(500);
		assertNull(AppDriver.nextStarted());
	}

	@Test
	public void roundsOfQuestionsClearALevelAndUnlockTheNext() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		Activity levels = AppDriver.start(GameLevelsActivity.class);
		GridView grid = (GridView) levels.findViewById(R.id.grid_game_level);
		// alice has cleared level 1: levels 1 and 2 open, 3 and 4 locked
		assertTrue(AppDriver.waitFor(() -> grid.getChildCount() == 4, 5000));
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		assertNull(AppDriver.nextStarted());
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Activity game = beginRound(AppDriver.follow());
		await(game, "1/3\n");
		await(game, "会员积分通常可以用来兑换商品。");

		answer(game, true);
		await(game, "2/3\n");
		answer(game, true);
		answer(game, true);
		// the stand-in scores the round: 3 right, 2 Vinew B each, half of level 2 done
		await(game, "50%\n3道\n奖励牛币：\n6\n全部答对，继续下一轮吧！");
		// question_vnb accumulates the coins won on this screen: 3 right answers at 2 each gives 6
		// after the first round.
		assertEquals("6", text(game, R.id.question_vnb));
		click(R.id.btn_game_result_dialog_share);
		// The share button starts a chooser, so the real share intent is the chooser's
		// EXTRA_INTENT.
		Intent share = AppDriver.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("我正在玩游戏赚牛币，你们能比得上我吗？", share.getStringExtra(Intent.EXTRA_TEXT));
		click(R.id.btn_game_result_dialog_next);
		await(game, "“买一送一”大约相当于打几折？");
		answer(game, true);
		answer(game, true);
		answer(game, true);
		// level cleared: 6 for the answers and the level's 20
		await(game, "恭喜过关\nAlice-您在此次游戏中排名第2名\nAlice\n奖励牛币：\n26\n恭喜通过第2关，第3关已解锁！");
		// 6 from the first round plus 26 from the clearing round gives 32.
		assertEquals("32", text(game, R.id.question_vnb));
		click(R.id.btn_clearance_complete);
		// The clearance button closes the game screen.
		assertTrue(game.isFinishing());

		// the levels, asked again, open level 3 now
		Activity again = AppDriver.start(GameLevelsActivity.class);
		GridView grid2 = (GridView) again.findViewById(R.id.grid_game_level);
		assertTrue(AppDriver.waitFor(() -> grid2.getChildCount() == 4, 5000));
		// A fresh levels screen reloads progress from the server, so position 2 (level 3) now
		// starts a game.
		grid2.performItemClick(grid2.getChildAt(2), 2, 0);
		assertEquals(GameContentActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		// The first levels screen is still alive, and its ranking button opens the level ranking,
		// now with this account at place 2.
		levels.findViewById(R.id.topbar_btn_rankings).performClick();
		Activity ranking = AppDriver.follow();
		await(ranking, "你此次排在第2名，继续加油哦！！！\n1\nCarol\n通过3关\n2\nAlice\n通过2关\n3\nBob\n通过2关");
	}

	@Test
	public void aWrongAnswerOrTheClockEndsAPromotionRound() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("bob", "654321");
		// Started without a mode extra, the game runs a level round for the account's current
		// level.
		Activity game = beginRound(AppDriver.start(GameContentActivity.class));
		// bob is half way through level 3
		await(game, "1/3\n");
		await(game, "运动前做热身可以降低受伤的风险。");
		answer(game, true);
		answer(game, false);
		await(game, "很遗憾，你答错了\n继续加油！\n返回\n再来一局\n");
		// A level round never offers a rebirth, and the coin counter stays 0 because the round
		// scored nothing.
		assertFalse(dialog().findViewById(R.id.btn_game_over_dialog_rebirth).isShown());
		assertEquals("0", text(game, R.id.question_vnb));

		// again: the same round from its start, against the clock
		click(R.id.btn_game_over_dialog_again);
		await(game, "运动前做热身可以降低受伤的风险。");
		// 21 seconds is more than a question's time, so the countdown reaches 0 and the time-up
		// dialog replaces the question.
		AppDriver.passTime(21000);
		assertEquals("0", text(game, R.id.question_time));
		await(game, "很遗憾，时间到了\n继续加油！！\n返回\n再来一局\n");
		click(R.id.btn_game_over_dialog_back);
		assertTrue(game.isFinishing());
	}

	/**
	 * Starts the game directly in adventure mode, without the tab's paid dialog, and waits for the
	 * first question. No charge is made here, which the balance sums in the tests rely on.
	 */
	private static Activity adventure() {
		Intent intent = new Intent(VinewApplication.getInstance(), GameContentActivity.class)
				.putExtra(GameContentActivity.GAME_MODE, GameContentActivity.MODE_ADVENTURE);
		Activity game = AppDriver.start(GameContentActivity.class, intent);
		await(game, "开始答题");
		click(R.id.btn_dialog_tips_begin);
		await(game, "一年中白天最短的是哪一个节气？");
		return game;
	}

	@Test
	public void anAdventureGoesOnAfterARebirthAndItsEndSumsTheWinnings() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("carol", "111111");
		Activity game = adventure();
		answer(game, true);
		// After one right answer the screen shows 2 and a new question numbered 1.
		await(game, "2\n");
		await(game, "1\n下列哪种水果的维生素C含量最高？");
		answer(game, false);
		// In adventure mode a wrong answer offers a rebirth, shown with its 10-coin price.
		await(game, "很遗憾，你答错了\n继续加油！！\n支付10枚牛币可以复活继续冒险，登上巅峰！\n返回\n复活\n");

		// carol pays 10 Vinew B for the same question again
		click(R.id.btn_game_over_dialog_rebirth);
		// The rebirth keeps the run going on the same question rather than restarting it.
		await(game, "3\n");
		await(game, "1\n下列哪种水果的维生素C含量最高？");
		// Seven passes plus the first right answer make 8. Those answers earn 1 to 8 coins, 36 in
		// total, and the clearance adds 20, giving 56.
		for (int i = 1; i < 8; i++) {
			answer(game, true);
		}
		// 1 + 2 + ... + 8 for the questions and the stand-in's bonus of 20
		await(game, "冒险成功\nCarol\n奖励牛币：\n56\n答对题数：\n8\n冒险成功！8道题全部闯过，共赢得56牛币");
		click(R.id.btn_clearance_ranking);
		Activity ranking = AppDriver.follow();
		await(ranking, "通过");
		// The centre radio ranks by coins: the balance after one rebirth charge and the 56 won.
		ranking.findViewById(R.id.btn_ranking_type_radio_center).performClick();
		// 80 - 10 + 56
		await(ranking, "Carol\n126\n");
	}

	@Test
	public void theClockTakesTheRebirthAwayAndARebirthNeedsTenVinewB() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("dave", "222222");
		Activity game = adventure();
		AppDriver.passTime(21000);
		// When the clock runs out, the dialog still shows the rebirth text, but its button is
		// hidden, so time-outs cannot be bought back.
		await(game, "很遗憾，时间到了\n继续加油！！\n支付10枚牛币可以复活继续冒险，登上巅峰！\n返回\n");
		assertFalse(dialog().findViewById(R.id.btn_game_over_dialog_rebirth).isShown());
		click(R.id.btn_game_over_dialog_back);
		assertTrue(game.isFinishing());

		// dave has no Vinew B: the rebirth is refused with the recharge page and the dialog closes
		game = adventure();
		answer(game, false);
		click(R.id.btn_game_over_dialog_rebirth);
		// The refused rebirth closes the dialog and shows the server's recharge message as a toast
		// instead of opening the web page.
		assertTrue(AppDriver.waitFor(() -> !dialog().isShowing(), 5000));
		assertEquals("https://www.vendor.example:35158/recharge", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRankingListsByTypeAndRange() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("dave", "222222");
		Activity ranking = AppDriver.start(RankingActivity.class);
		// The default view ranks all accounts by levels passed, with the viewer's own place in the
		// heading.
		await(ranking, "你此次排在第4名，继续加油哦！！！\n1\nCarol\n通过3关\n2\nBob\n通过2关\n3\nAlice\n通过1关\n4\nDave\n通过0关");
		// dave's only friend is bob
		ranking.findViewById(R.id.btn_ranking_range_radio_right).performClick();
		await(ranking, "你此次排在第2名，继续加油哦！！！\n1\nBob\n通过2关\n2\nDave\n通过0关\n");
		ranking.findViewById(R.id.btn_ranking_type_radio_center).performClick();
		await(ranking, "1\nBob\n320\n2\nDave\n0\n");
		// by time: who never played comes last
		ranking.findViewById(R.id.btn_ranking_type_radio_right).performClick();
		// In the time ranking a 0-second entry sorts after longer times, so the order here is not
		// plain ascending.
		await(ranking, "1\nBob\n185秒\n2\nDave\n0秒\n");
		// The left range radio returns to all accounts while keeping the time type.
		ranking.findViewById(R.id.btn_ranking_range_radio_left).performClick();
		await(ranking, "1\nAlice\n96秒\n2\nBob\n185秒\n3\nCarol\n240秒\n4\nDave\n0秒");

		// without a login the stand-in refuses and the list is emptied
		VinewConfig.TOKENING = "";
		ranking.findViewById(R.id.btn_ranking_type_radio_left).performClick();
		assertTrue(AppDriver.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(AppDriver.texts(ranking).contains("Carol"));
	}
}
