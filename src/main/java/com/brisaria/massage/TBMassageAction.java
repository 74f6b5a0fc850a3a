/*
 * Mutable holder for one massage step's four int settings (action code, duration, power and hold),
 * each starting at zero and read or replaced through plain getters and setters.
 */
package com.brisaria.massage;

public class TBMassageAction {
	private int massageAction = 0;
	private int massageDuration = 0;
	private int power = 0;
	private int hold = 0;
	
	public int getHold() {
		return hold;
	}
	public int getMassageAction() {
		return massageAction;
	}
	public int getMassageDuration() {
		return massageDuration;
	}
	public int getPower() {
		return power;
	}
	public void setHold(int hold) {
		this.hold = hold;
	}
	public void setMassageAction(int massageAction) {
		this.massageAction = massageAction;
	}
	public void setMassageDuration(int massageDuration) {
		this.massageDuration = massageDuration;
	}
	public void setPower(int power) {
		this.power = power;
	}
}
