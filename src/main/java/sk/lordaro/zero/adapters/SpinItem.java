package sk.lordaro.zero.adapters;

import org.json.JSONObject;

/**
 * One spinner entry: the id and name of a city or category, and the server's object behind it.
 */
public class SpinItem {
	private int id;
	private String name;
	private JSONObject object;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JSONObject getObject() {
		return object;
	}

	public void setObject(JSONObject object) {
		this.object = object;
	}

	/** The spinner shows the name. */
	@Override
	public String toString() {
		return name;
	}
}
