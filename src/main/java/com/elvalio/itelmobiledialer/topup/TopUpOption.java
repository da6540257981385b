/*
 * Read-only id and name pair for one parsed choice; the empty constructor gives 0 and an empty
 * name.
 */
package com.elvalio.itelmobiledialer.topup;

class TopUpOption {

	private int id ;
	private String name ;
	public TopUpOption(){
		this.name = "";
		this.id = 0;
	}
	public int getId(){
		return id;
	}
	public String getName(){
		return name;
	}

	public TopUpOption(int id, String name) {
		super();
		this.name = name;
		this.id = id;
	}
	
}
