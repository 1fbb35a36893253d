package com.dg.gtd.common.model.enums;

import com.dg.gtd.common.model.enums.AdvancedRepeat.Days;
import com.dg.gtd.common.model.enums.AdvancedRepeat.Ordinal;
import com.dg.gtd.common.model.enums.AdvancedRepeat.UnitOfTime;

/**
 * Repeat rules with stored integer codes; a rule is found from either its code or a phrase.
 */
public enum Repeat implements BaseEnum {

	Norepeat(0),
	Daily(1),
	BusinessDay(2),
	Weekend(3),
	Weekly(4),
	Biweekly(5),
	Monthly(6),
	Bimonthly(7),
	Quarterly(8),
	Semiannually(9),
	Yearly(10),
	EveryXT(11),
	OnTheXD(12),
	EveryW(13),
	LastDayOfEveryXM(14),
	WITHPARENT(15);

	@Override
	public int value() {
		return _repeatValue;
	}

	private int _repeatValue;

	private Repeat(int repeatValue) {
		_repeatValue = repeatValue;
	}

	/**
	 * Tries the exact constant name first; otherwise classifies the phrase by checks in this
	 * order: "With Parent", a "Last day of every" prefix, any ordinal (OnTheXD), a trailing time
	 * unit (EveryXT), then a trailing weekday (EveryW), else Norepeat. Example: "Every 2 weeks"
	 * has no ordinal but ends in "weeks", giving EveryXT.
	 */
	public static Repeat getRepeat(String name) {
		Repeat repeat = Repeat.Norepeat;
		try {
			repeat = Repeat.valueOf(name);
		} catch (IllegalArgumentException e) {
		    if ("With Parent".equals(name)) {
		    	repeat = Repeat.WITHPARENT;
		    } else if (name.startsWith("Last day of every")) {
				repeat = Repeat.LastDayOfEveryXM;
			} else {
				Ordinal ordinal = Ordinal.getOrdinal(name);
				if(ordinal != null) {
					repeat = Repeat.OnTheXD;
				} else {
					UnitOfTime unitOfTime = UnitOfTime.getUnitOfTime(name);
					if(unitOfTime != null) {
						repeat = Repeat.EveryXT;
					} else {
						Days days = Days.getDays(name);
						if(days != null) {
							repeat = Repeat.EveryW;
						}
					}
				}
			}
		}
		return repeat;
	}

	/**
	 * Linear scan by code; an unknown code gives Norepeat.
	 */
	public static Repeat getRepeat(int repeatValue) {
		Repeat repeat = Repeat.Norepeat;
		for (Repeat p : Repeat.values()) {
			if (p.value() == repeatValue) {
				repeat = p;
				break;
			}
		}
		return repeat;
	}
}
