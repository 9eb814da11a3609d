package telvino.sector;

/**
 * 封装执行某个请求后的结果
 */
public class Result extends Event {


	/**
	 * 创建结果对象
	 * @param name 结果的名称
	 * @param data 结果数据
	 */
	public Result(String name, Object data) {
		// Name and data are stored by Event.
		super(name, data);
	}

}
