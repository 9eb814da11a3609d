/*
 * Event subtype representing a named command with attached data.
 */
package telvino.sector;

public class Command extends Event {
	/**
	 * 创建一个命令
	 */
	public Command(String name, Object data) {
		super(name,data);
	}

}
