/*
 * Named, ordered list of TBMassageAction steps. addAction appends to the internal list, and
 * getActions hands back that same list object, so a caller's edits change this list directly.
 */
package com.brisaria.massage;

import java.util.ArrayList;
import java.util.List;

public class TBMassageActionList {
	
	public void addAction(TBMassageAction an_action) {
		actions.add(an_action);
	}

	public List<TBMassageAction> getActions() {
		return actions;
	}

	public String getName() {
		return name;
	}

	public void setActions(List<TBMassageAction> actions) {
		this.actions = actions;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String name;
	private List<TBMassageAction> actions = new ArrayList<TBMassageAction>();
}
