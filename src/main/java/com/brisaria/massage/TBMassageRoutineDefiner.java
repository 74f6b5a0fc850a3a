/*
 * Supplies the built-in massage routines. getDefaultActions builds twelve one-step action lists
 * whose action numbers 0–11 match the routine numbers that getStringOfMassageRoutine turns into
 * hex text. Each routine is a string of two-digit hex bytes, built once per instance from the
 * action-code fields. The one shared instance comes from getInstance.
 */
package com.brisaria.massage;

import java.util.ArrayList;

public class TBMassageRoutineDefiner {
	private TBMassageRoutineDefiner() {
		
	}
	/**
	 * Returns the single instance created when the class initializes; the private constructor
	 * stops code outside this class from making more.
	 */
	public static TBMassageRoutineDefiner getInstance() {
		return instance;
	}
	public ArrayList<TBMassageActionList> getDefaultActions() {
		ArrayList<TBMassageActionList> action_lists = new ArrayList<TBMassageActionList>();
		// The bound 12 matches routine00 through routine11. Every call builds new lists and
		// actions, so callers never share the objects they get.
		for (int i = 0; i < 12; ++i) {
			TBMassageActionList an_action_list = new TBMassageActionList();
			TBMassageAction an_action = new TBMassageAction();
			// Each default list holds one action with duration 1 and action number i, the same
			// index its routine string uses.
			an_action.setMassageDuration(1);
			an_action.setMassageAction(i);
			
			an_action_list.addAction(an_action);

			if (i == 0) {
				an_action_list.setName("1. 颈部推拿");
			}else if (i == 1) {
				an_action_list.setName("2. 颈部指压");
			} else if (i == 2) {
				an_action_list.setName("3. 颈部揉捏");
			} else if (i == 3) {
				an_action_list.setName("4. 颈部快捏");
			} else if (i == 4) {
				an_action_list.setName("5. 颈部扭扭乐");
			} else if (i == 5) {
				an_action_list.setName("6. 颈部大伸展");
			} else if (i == 6) {
				an_action_list.setName("7. 颈部滚动放松");
			} else if (i == 7) {
				an_action_list.setName("8. 颈部放松");
			} else if (i == 8) {
				an_action_list.setName("9. 颈椎推振");
			} else if (i == 9) {
				an_action_list.setName("10. 颈椎伸展");
			} else if (i == 10) {
				an_action_list.setName("11. 颈椎推振");
			} else if (i == 11) {
				an_action_list.setName("12. 腰肌按摩");
			} else {
				an_action_list.setName("1. 颈部推拿");
			}
			
			action_lists.add(an_action_list);
		}
		return action_lists;
	}
	
	/**
	 * Picks one of the twelve precomputed routine strings, and any routine outside 0–11 falls back
	 * to routine00. It then puts selected_item in front as lowercase hex. For example, routine 0
	 * with selected_item 3 gives "03" followed by "030a0032001e023c82040a5a".
	 */
	public String getStringOfMassageRoutine(int routine, int selected_item) {
		String routine_str = "";
		if (routine == 0) {
			routine_str = routine00;
		} else if (routine == 1) {
			routine_str = routine01;
		} else if (routine == 2) {
			routine_str = routine02;
		} else if (routine == 3) {
			routine_str = routine03;
		} else if (routine == 4) {
			routine_str = routine04;
		} else if (routine == 5) {
			routine_str = routine05;
		} else if (routine == 6) {
			routine_str = routine06;
		} else if (routine == 7) {
			routine_str = routine07;
		} else if (routine == 8) {
			routine_str = routine08;
		} else if (routine == 9) {
			routine_str = routine09;
		} else if (routine == 10) {
			routine_str = routine10;
		} else if (routine == 11) {
			routine_str = routine11;
		} else {
			routine_str = routine00;
		}
		
		// %02x only pads to two digits and never cuts. A selected_item above 255 gives three or
		// more digits, and a negative one gives eight ("ffffffff" for -1), which would shift every
		// byte after it.
		return String.format("%02x%s", selected_item, routine_str);
	}

	
	/**
	 * Action codes written as single bytes into the routine strings. They are instance fields and
	 * must stay declared above the routine strings, because Java rejects a field initializer that
	 * reads a field declared later by its simple name.
	 */
	private int MASSAGE_ACTION_ADD_BOTH = 0;
	private int MASSAGE_ACTION_ADD_MID = 1;
	private int MASSAGE_ACTION_ADD_WING = 2;
	private int MASSAGE_ACTION_RELEASE_BOTH = 3;
	private int MASSAGE_ACTION_RELEASE_MID = 4;
	private int MASSAGE_ACTION_RELEASE_WING = 5;
	private int MASSAGE_ACTION_ADD_LEFT = 6;
	private int MASSAGE_ACTION_ADD_RIGHT = 7;
	private int MASSAGE_ACTION_RELEASE_LEFT = 8;
	private int MASSAGE_ACTION_RELEASE_RIGHT = 9;
	private int MASSAGE_ACTION_HOLD = 10;
	private int MASSAGE_ACTION_BALANCE_ALL = 11;
	private int MASSAGE_ACTION_BALANCE_WING = 12;
	private int MASSAGE_ACTION_REST = 13;

	private int MASSAGE_ACTION_HOLD_MID = 14;
	private int MASSAGE_ACTION_HOLD_LEFT = 15;
	private int MASSAGE_ACTION_HOLD_RIGHT = 16;
	private int MASSAGE_ACTION_HOLD_WING = 17;
	
	private int MASSAGE_ACTION_ADD_LEFT_AND_MID = 18;
	private int MASSAGE_ACTION_ADD_RIGHT_AND_MID = 19;
	
	private int MASSAGE_ACTION_HOLD_LEFT_AND_MID = 20;
	private int MASSAGE_ACTION_HOLD_RIGHT_AND_MID = 21;
	
	private int MASSAGE_ACTION_RELEASE_LEFT_AND_MID = 22;
	private int MASSAGE_ACTION_RELEASE_RIGHT_AND_MID = 23;
	
	
	private int MASSAGE_ACTION_LETS_MOVE = 64;
	
	/**
	 * A single high bit, so OR-ing it with a count below 128 still fits in one byte. For example,
	 * MASSAGE_REPEAT | 2 is 130, written as "82".
	 */
	private int MASSAGE_REPEAT = 128;
	
	/**
	 * Each routine is a flat run of pairs, an action code and then a number, with one %02x per
	 * value. The count of %02x must equal the argument count: a missing argument makes
	 * String.format throw MissingFormatArgumentException, and an extra one is silently dropped.
	 */
	private String routine00 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_BOTH, 50, MASSAGE_ACTION_ADD_BOTH, 30, MASSAGE_ACTION_ADD_WING, 60, MASSAGE_REPEAT | 2, 4,
			MASSAGE_ACTION_HOLD, 90);
	
	private String routine01 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_WING, 80, MASSAGE_ACTION_ADD_BOTH, 1, MASSAGE_ACTION_ADD_WING, 14, MASSAGE_REPEAT | 2, 12,
			MASSAGE_ACTION_HOLD, 30);
	
	private String routine02 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_WING, 70, MASSAGE_ACTION_HOLD, 10, MASSAGE_ACTION_ADD_BOTH, 50, MASSAGE_ACTION_ADD_WING, 50, MASSAGE_REPEAT | 2, 4,
			MASSAGE_ACTION_HOLD, 10);
	
	private String routine03 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_WING, 70, MASSAGE_ACTION_BALANCE_ALL, 1, MASSAGE_ACTION_ADD_WING, 5, MASSAGE_REPEAT | 2, 14,
			MASSAGE_ACTION_HOLD, 30);
	
	private String routine04 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_WING, 80, MASSAGE_ACTION_ADD_WING, 10, MASSAGE_ACTION_ADD_LEFT, 45, MASSAGE_ACTION_HOLD, 30,
			MASSAGE_ACTION_ADD_WING, 10, MASSAGE_ACTION_ADD_RIGHT, 45, MASSAGE_ACTION_HOLD, 30, MASSAGE_REPEAT | 6, 3);
	
	private String routine05 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_WING, 120, MASSAGE_ACTION_ADD_BOTH, 20, MASSAGE_ACTION_ADD_MID, 80, MASSAGE_ACTION_ADD_BOTH,
			10, MASSAGE_REPEAT | 4, 6, MASSAGE_ACTION_HOLD, 21);
	
	private String routine06 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_MID, 40, MASSAGE_ACTION_ADD_LEFT_AND_MID, 40, MASSAGE_ACTION_ADD_MID, 5,
			MASSAGE_ACTION_ADD_RIGHT_AND_MID, 40, MASSAGE_ACTION_ADD_MID, 5, MASSAGE_REPEAT | 4, 5,
			MASSAGE_ACTION_HOLD, 20);
	
	private String routine07 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_MID, 30, MASSAGE_ACTION_ADD_WING, 40, MASSAGE_ACTION_ADD_MID, 30,
			MASSAGE_ACTION_ADD_WING, 40, MASSAGE_ACTION_ADD_MID, 30, MASSAGE_REPEAT | 4, 5,
			MASSAGE_ACTION_HOLD, 20);
	
	private String routine08 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_MID, 70, MASSAGE_ACTION_ADD_BOTH, 1, MASSAGE_ACTION_ADD_MID, 2, MASSAGE_REPEAT | 2, 9,
			MASSAGE_ACTION_HOLD, 40);
	
	private String routine09 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_MID, 70, MASSAGE_ACTION_HOLD, 10, 
			MASSAGE_ACTION_RELEASE_MID, 15, MASSAGE_REPEAT | 3, 9);
	
	private String routine10 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 10,
			MASSAGE_ACTION_ADD_WING, 30, MASSAGE_ACTION_BALANCE_ALL, 10, MASSAGE_ACTION_ADD_WING, 30,
			MASSAGE_REPEAT | 2, 7, MASSAGE_ACTION_HOLD, 31);
	
	private String routine11 = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", MASSAGE_ACTION_RELEASE_BOTH, 5,
			MASSAGE_ACTION_ADD_MID, 20,MASSAGE_ACTION_ADD_LEFT_AND_MID, 30, MASSAGE_ACTION_ADD_MID, 5,
			MASSAGE_ACTION_ADD_RIGHT_AND_MID, 30,MASSAGE_ACTION_ADD_MID, 5,
			MASSAGE_REPEAT | 4, 7, MASSAGE_ACTION_HOLD, 16);
	
	/**
	 * Created during static initialization, which runs the constructor and so all the instance
	 * field initializers above. All twelve routine strings therefore exist before getInstance can
	 * return it.
	 */
	private static TBMassageRoutineDefiner instance = new TBMassageRoutineDefiner();
}
