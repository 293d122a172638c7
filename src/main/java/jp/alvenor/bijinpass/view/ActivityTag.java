/*
 * Holds one nullable string per activity category and turns the ones that are set into a list of
 * category keys, where a null field means the category is not selected. The static ok flag is
 * shared by every instance and decides whether salon_model can appear in the list at all.
 */
package jp.alvenor.bijinpass.view;

import java.util.ArrayList;
import java.util.List;

public class ActivityTag {

	public String salon_model = null;
	public String acting = null;
	public String show = null;
	public String cm = null;
	public String drama = null;
	public String magazine = null;
	public String mc = null;
	public String writer = null;
	public String gp = null;
	public String other = null;

	/**
	 * This flag is shared across all instances; when it is false, salon_model is left out of every
	 * list even if that field is set.
	 */
	public static boolean ok = true;

	/**
	 * 選択されている活動パスタブの一覧を取得
	 * @return 一覧
	 */
	public List<String> getListActivityTag(){
		// Keys are added in fixed field order, so with only drama and mc set the result is
		// ["drama", "mc"]; with nothing set the list is empty, never null.
		List<String> activity = new ArrayList<String>();

		if (getSalonModel() != null && ok) {
			activity.add("salon_model");
		}
		if (getActing() != null) {
			activity.add("acting");
		}
		if (getShow() != null) {
			activity.add("show");
		}
		if (getCm() != null) {
			activity.add("cm");
		}
		if (getDrama() != null) {
			activity.add("drama");
		}
		if (getManazine() != null) {
			activity.add("magazine");
		}
		if (getMc() != null) {
			activity.add("mc");
		}
		if (getWriter() != null) {
			activity.add("writer");
		}
		if (getGp() != null) {
			activity.add("gp");
		}
		if (getOther() != null) {
			activity.add("other");
		}

		return activity;
	}

	public String getSalonModel() {
		return salon_model;
	}

	public String getActing() {
		return acting;
	}

	public String getShow() {
		return show;
	}

	public String getCm() {
		return cm;
	}

	public String getDrama() {
		return drama;
	}

	public String getManazine() {
		return magazine;
	}

	public String getMc() {
		return mc;
	}

	public String getWriter() {
		return writer;
	}

	public String getGp() {
		return gp;
	}

	public String getOther() {
		return other;
	}


}
