/*
 * Holds one ad record as a mutable bean with an id, a type, a percent and seven text fields, each
 * with a getter and setter. setInfo fills every field except the id from a single pipe-separated
 * string, so one stored or received line becomes a full record in one call.
 */
package com.garvivia;

public class MyAd {

	private int iId;
	private int iType;
	private int iPercent;
	
	private String strLang;
	private String strImgUrl;
	private String strText;
	private String strTitle;
	private String strDes;
	private String strPackage;
	private String strReq;
	
	public int getId() {
		return iId;
	}
	public void setId(int iId) {
		this.iId = iId;
	}
	public int getType() {
		return iType;
	}
	public void setType(int iType) {
		this.iType = iType;
	}
	public int getPercent() {
		return iPercent;
	}
	public void setPercent(int iPercent) {
		this.iPercent = iPercent;
	}
	public String getLang() {
		return strLang;
	}
	public void setLang(String strLang) {
		this.strLang = strLang;
	}
	public String getImgUrl() {
		return strImgUrl;
	}
	public void setImgUrl(String strUrl) {
		this.strImgUrl = strUrl;
	}
	public String getDes() {
		return strDes;
	}
	public void setDes(String strDes) {
		this.strDes = strDes;
	}
	public String getTitle() {
		return strTitle;
	}
	public void setTitle(String strTitle) {
		this.strTitle = strTitle;
	}
	public String getText() {
		return strText;
	}
	public void setText(String strText) {
		this.strText = strText;
	}
	public String getPackage() {
		return strPackage;
	}
	public void setPackage(String strPackage) {
		this.strPackage = strPackage;
	}
	public String getReqPkg() {
		return strReq;
	}
	public void setReqPkg(String strReq) {
		this.strReq = strReq;
	}
	
	
	/**
	 * Splits on a literal '|' (escaped because split takes a regex) and accepts exactly nine
	 * parts, in order: type, lang, image URL, text, title, description, package, required package,
	 * percent; e.g. "1|en|u|t|T|d|p|r|50" gives type 1 and percent 50. Null or any other count
	 * returns false and leaves the fields untouched. split drops trailing empty parts, so a line
	 * ending in "||" yields fewer than nine. A non-numeric first part throws before any field is
	 * set.
	 */
	public boolean setInfo(String strInfo){
		if(strInfo != null){
			String[] strVals = strInfo.split("\\|");
			if(strVals.length == 9){
				this.iType = Integer.parseInt(strVals[0]);
				this.strLang = strVals[1];
				this.strImgUrl = strVals[2];
				this.strText = strVals[3];
				this.strTitle = strVals[4];
				this.strDes = strVals[5];
				this.strPackage = strVals[6];
				this.strReq = strVals[7];
				this.iPercent = Integer.parseInt(strVals[8]);
				
				return true;
			}
		}
		return false;
	}
	
}
