/*
 * Checks the parsing rules of JsonUtils on a small item with a nested user object and a page
 * envelope around it. The rules are: which envelope keys defaultParse copies, how nested objects
 * stay as JSON text unless their key is named for expansion, how child keys filter the expanded
 * maps, and what each call returns for null, empty, absent or mistyped input. Expectations are
 * plain Map, List and array equality, so values are compared as the strings JsonUtils produces;
 * for example, the number 7 becomes "7".
 */
package com.fenletia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenletia.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * JsonUtils' public calls, one method per rule family, as their comments say.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
	private static final String ITEM = "{\"id\":7,\"name\":\"a\",\"user\":{\"uid\":3,\"nick\":\"b\"}}";
	/**
	 * The page wraps one ITEM under "items" and carries a next of "0" and a key, extra, that
	 * defaultParse copies only when asked.
	 */
	private static final String PAGE = "{\"status\":\"success\",\"next\":\"0\",\"total\":\"2\",\"extra\":\"x\",\"items\":[" + ITEM + "]}";

	@Test
	public void defaultParseReadsEnvelopeAndList() throws Exception {
		// With null keys the envelope gives next as "" for "0", copies total, and leaves extra
		// out.
		HashMap page = JsonUtils.defaultParse(PAGE, "items", null);
		assertEquals("", page.get("next"));
		assertEquals("2", page.get("total"));
		assertFalse(page.containsKey("extra"));
		Map item = (Map) ((List) page.get("list")).get(0);
		assertEquals("7", item.get("id"));
		// Without expansion the nested user stays as the JSON text JSONObject.getString gives.
		assertEquals(new JSONObject(ITEM).getString("user"), item.get("user"));

		// A failed status yields an empty list and a next of "", even though next is "2".
		HashMap failed = JsonUtils.defaultParse("{\"status\":\"failed\",\"next\":\"2\"}", "items", new String[] { "status", "next" });
		assertEquals("", failed.get("next"));
		assertEquals(0, ((List) failed.get("list")).size());

		// The fourth array keeps only nick among the child keys, and the fifth names user as the
		// key to expand into a map.
		HashMap expanded = JsonUtils.defaultParse(PAGE, "items", new String[] { "status", "extra" }, new String[] { "nick" }, new String[] { "user" });
		assertEquals("x", expanded.get("extra"));
		item = (Map) ((List) expanded.get("list")).get(0);
		assertEquals("7", item.get("id"));
		assertEquals(Map.of("nick", "b"), item.get("user"));
	}

	@Test
	public void parseJson2HashMapCopiesListedOrAllFields() throws Exception {
		// A null or empty string gives an empty map, an empty key array copies every field, and a
		// listed key that is absent is skipped.
		assertEquals(Map.of(), JsonUtils.parseJson2HashMap((String) null, null));
		assertEquals(Map.of(), JsonUtils.parseJson2HashMap("", null));
		assertEquals(Map.of("id", "7", "name", "a", "user", new JSONObject(ITEM).getString("user")), JsonUtils.parseJson2HashMap(ITEM, new String[0]));
		assertEquals(Map.of("name", "a"), JsonUtils.parseJson2HashMap(new JSONObject(ITEM), new String[] { "name", "absent" }));

		JSONObject obj = new JSONObject("{\"many\":[" + ITEM + "," + ITEM + "],\"one\":" + ITEM + "}");
		// With expansion, an array value and a single object value both become lists of maps, and
		// an absent key gets no entry.
		HashMap<String, List<HashMap>> lists = JsonUtils.parseJson2HashMap(obj, new String[] { "many", "one", "absent" }, new String[] { "uid" }, new String[] { "user" });
		assertEquals(2, lists.get("many").size());
		assertEquals(1, lists.get("one").size());
		assertEquals(Map.of("uid", "3"), lists.get("one").get(0).get("user"));
		assertFalse(lists.containsKey("absent"));
	}

	@Test
	public void parseJson2HashMap2ExpandsChildKeysOnly() throws Exception {
		// Child keys filter only the expanded user map, while the item's own fields are all
		// copied; null child keys keep every field of user.
		HashMap<String, ?> item = JsonUtils.parseJson2HashMap2(ITEM, new String[] { "uid" }, new String[] { "user" });
		assertEquals(Map.of("id", "7", "name", "a", "user", Map.of("uid", "3")), item);
		assertEquals(Map.of("uid", "3", "nick", "b"), JsonUtils.parseJson2HashMap2(ITEM, null, new String[] { "user" }).get("user"));
		assertEquals("a", JsonUtils.parseJson2HashMap2(new JSONObject(ITEM), null, null).get("name"));
		// An empty string gives an empty map here too.
		assertEquals(Map.of(), JsonUtils.parseJson2HashMap2("", null, null));
	}

	@Test
	public void parseJson2ListGivesItemsOrEmpty() throws Exception {
		// The list call applies the same child and expand rules to each array element.
		List<HashMap> items = JsonUtils.parseJson2List(PAGE, "items", new String[] { "nick" }, new String[] { "user" });
		assertEquals(Map.of("nick", "b"), items.get(0).get("user"));
		assertEquals(1, JsonUtils.parseJson2List(new JSONObject(PAGE), "items", null, null).size());
		// A missing key, a key whose value is no array, and a null array all give an empty list.
		assertEquals(0, JsonUtils.parseJson2List(PAGE, "absent", null, null).size());
		assertEquals(0, JsonUtils.parseJson2List(new JSONObject(PAGE), "status", null, null).size());
		assertEquals(0, JsonUtils.parseJson2List((JSONArray) null, null, null).size());
		try {
			// An element that is not an object throws JSONException rather than being skipped.
			JsonUtils.parseJson2List(new JSONArray("[1]"), null, null);
			throw new AssertionError("an element that is no object must throw");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void parseJson2StringArrayGivesStringsOrEmpty() throws Exception {
		// Non-string elements such as 1 come back as their string form; null, empty and
		// empty-array input give an empty array.
		assertArrayEquals(new String[] { "a", "1" }, JsonUtils.parseJson2StringArray("[\"a\",1]"));
		assertArrayEquals(new String[0], JsonUtils.parseJson2StringArray((String) null));
		assertArrayEquals(new String[0], JsonUtils.parseJson2StringArray(""));
		assertArrayEquals(new String[0], JsonUtils.parseJson2StringArray(new JSONArray()));
		assertArrayEquals(new String[0], JsonUtils.parseJson2StringArray((JSONArray) null));
	}
}
