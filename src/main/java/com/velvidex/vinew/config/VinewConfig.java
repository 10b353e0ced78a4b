package com.velvidex.vinew.config;

/**
 * 全局配置：启动时填入的机器码、推送标识与登录令牌
 */
public class VinewConfig {

	/** 机器码，由 VinewApplication.getMachineCode 生成 */
	public static String MACHINE_CODE = null;

	/** 百度推送的标识 */
	public static String VINEW_PUSH_KEY = null;

	/** 登录令牌，空串表示未登录 */
	public static String TOKENING = null;

	/** 游戏图片的地址，%s 为图片名 */
	public static final String ASSETS_GAME_RES_BASE_URL = "https://www.vendor.example:35158/game/%s";
}
