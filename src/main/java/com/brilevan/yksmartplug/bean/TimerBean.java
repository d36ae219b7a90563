package com.brilevan.yksmartplug.bean;

import java.util.List;

/**
 * 设备定时列表 (GET_TIMER reply to the page), serialized with Gson. switchX goes out as "switch":
 * the caller renames it in the JSON text.
 */
public class TimerBean {

	/**
	 * Only setters: the bean is only written out, never read here.
	 */
	private String action;
	private String state;
	private List<ResultBean> result;

	public void setAction(String action) {
		this.action = action;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setResult(List<ResultBean> result) {
		this.result = result;
	}

	public static class ResultBean {
		/**
		 * Named switchX because switch is a Java keyword. Gson writes "switchX", which the caller
		 * renames to "switch".
		 */
		private String switchX;
		private String day;
		private String time;
		private String id;
		private String mainSwitch;

		public void setSwitchX(String switchX) {
			this.switchX = switchX;
		}

		public void setDay(String day) {
			this.day = day;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setMainSwitch(String mainSwitch) {
			this.mainSwitch = mainSwitch;
		}
	}
}
