/*
 * Base for Command implementations that keeps an optional name and id and prints them; subclasses
 * supply process.
 */
package com.ibm.rtccore.util;

public abstract class AbstractCommand implements Command {
	private String name = null;
	private String id = null;

	public AbstractCommand(){
		super();
	}

	public AbstractCommand(String name) {
		super();
		this.name = name;
	}

	public AbstractCommand(String name, String id) {
		super();
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	/**
	 * Id "7" and name "save" give "7 save"; an id alone keeps its trailing space, and both null
	 * give an empty string.
	 */
	public String toString() {
		String s = "";

		if (id != null) {
			s += id + " ";
		}

		if (name != null) {
			s += name;
		}

		return s;
	}

}
