package com.dg.gtd.common.model.enums;

/**
 * Options for when a hidden task reappears, each with a stored integer code; codes do not follow
 * declaration order.
 */
public enum HideUntil implements BaseEnum {
	DontHide(0),

	StartDate(5),
	DayBeforeStartDate(6),
	WeekBeforeStartDate(7),
	/**
	 * Months before start use 200 plus ten per month, e.g. 230 for three; months before due use
	 * 100 plus ten.
	 */
	OneMonthBeforeStart(210),
	TwoMonthsBeforeStart(220),
	ThreeMonthsBeforeStart(230),
	FourMonthsBeforeStart(240),
	FiveMonthsBeforeStart(250),
	SixMonthsBeforeStart(260),

	TaskIsDue(1),
	DayBeforeDue(2),
	WeekBeforeDue(3),

	OneMonthBeforeDue(110),
	TwoMonthsBeforeDue(120),
	ThreeMonthsBeforeDue(130),
	FourMonthsBeforeDue(140),
	FiveMonthsBeforeDue(150),
	SixMonthsBeforeDue(160),

	GivenDate(4);


	private int _hideValue;

	private HideUntil(int hideValue) {
		_hideValue = hideValue;
	}

	public int value(){
		return _hideValue;
	}

	/**
	 * Linear scan by code; an unknown code gives DontHide.
	 */
	public static HideUntil getHideUntil(int hideValue) {
		HideUntil hide = HideUntil.DontHide;
		for(HideUntil h : HideUntil.values()) {
			if(h.value()==hideValue) {
				hide = h;
				break;
			}
		}
		return hide;
	}
}
