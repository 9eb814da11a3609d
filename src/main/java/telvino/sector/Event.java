package telvino.sector;

/**
 * A named event carrying a data payload; Command, Request and Result are its kinds.
 */
public class Event {

	private String name;
	private Object data;

	/**
	 * Both are kept as given; either may be null.
	 */
	public Event(String name, Object data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}
}
