package telvino.net;

/**
 * One row of the picture cache table telvino_cache_1018 kept by CacheHandler.
 */
public class Cache {

	/**
	 * Plain holder with no checks; a field stays null or 0 until set.
	 */
	private int id;
	private String picture;
	private String local;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}
}
