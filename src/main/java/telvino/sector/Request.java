package telvino.sector;

public class Request extends Event{

	/**
	 * 创建请求对象
	 * @param name 请求的名称
	 * @param data 请求携带的相关数据
	 */
	public Request(String name, Object data) {
		// Name and data are stored by Event.
		super(name, data);
	}

}
