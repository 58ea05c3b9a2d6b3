package com.valredor.oda.xml.dtdparser;

import java.util.Vector;

// the following class holds the items of an element's content model
// together with the separator ("," or "|") used between them.
public class ContentVector extends Vector{
	/**
	 * Holds the separator last set; stays null for a group with no separator.
	 */
	private String model;
	public void setContentModel(String s){
		model = s;
	}
	
	public String getContentModel(){
		return model;
	}
}
