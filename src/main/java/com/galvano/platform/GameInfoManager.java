package com.galvano.platform;

public class GameInfoManager {

	/**
	 * The app store the game is published in, with the market code the servers know it by.
	 */
	public enum Market {
		GOOGLE(1), ONESTORE(2), MYCARD(3), ALIPAY(4), AMAZON(6);

		private final int code;

		Market(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
