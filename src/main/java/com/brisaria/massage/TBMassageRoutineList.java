/*
 * Holds a user's routines in two groups. Custom lists live in a mutable list that callers can
 * append to or replace. getDefaultList builds a fresh set of twelve built-in lists from
 * TBMassageRoutineDefiner on every call.
 */
package com.brisaria.massage;

import java.util.ArrayList;
import java.util.List;

public class TBMassageRoutineList {
	
	
	
	public void addCustomList(TBMassageActionList actionList) {
		customList.add(actionList);
	}
	public void addDefaultList(TBMassageActionList actionList) {
		
	}
	public List<TBMassageActionList> getCustomList() {
		return customList;
	}
	/**
	 * Returns new objects each time, so changes made to the returned lists are not kept for the
	 * next call.
	 */
	public List<TBMassageActionList> getDefaultList() {
		return TBMassageRoutineDefiner.getInstance().getDefaultActions();
	}
	public void setCustomList(List<TBMassageActionList> customList) {
		this.customList = customList;
	}
	public void setDefaultList(List<TBMassageActionList> defaultList) {
		
	}

	private List<TBMassageActionList> defaultList = new ArrayList<TBMassageActionList>();
	private List<TBMassageActionList> customList = new ArrayList<TBMassageActionList>();
}
