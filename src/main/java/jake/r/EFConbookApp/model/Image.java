/*
 * Plain record for one image; the retrieve methods match its size and type against these
 * constants, ignoring case, and require both to match.
 */
package jake.r.EFConbookApp.model;

import java.io.Serializable;

public class Image implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String SIZE_THUMB = "size_thumb";
	public static final String SIZE_BIG = "size_big";
	public static final String TYPE_THUMB = "type_thumb";
	public static final String TYPE_BIG = "type_big";

	public String type;
	public String url;
	public String size;
	public int width;
	public int height;
}
