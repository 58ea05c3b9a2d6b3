// Stand-in for the connector framework's bidi engine. A style is five letters; the first is the
// ordering scheme (I implicit, V visual), the second the text direction (L or R). Text is returned
// unchanged between styles of the same ordering and reordered with java.text.Bidi otherwise.
package AppSide_Connector;

import java.text.Bidi;

public class CwBiDiEngine {
	public static String BiDiStringTransformation(String text, String fromStyle, String toStyle) {
		if (text == null || fromStyle.charAt(0) == toStyle.charAt(0))
			return text;
		boolean rtl = fromStyle.length() > 1 && fromStyle.charAt(1) == 'R';
		Bidi bidi = new Bidi(text, rtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
		if (bidi.isLeftToRight())
			return text;
		int count = bidi.getRunCount();
		byte[] levels = new byte[count];
		Object[] runs = new Object[count];
		for (int i = 0; i < count; i++) {
			levels[i] = (byte) bidi.getRunLevel(i);
			StringBuffer run = new StringBuffer(text.substring(bidi.getRunStart(i), bidi.getRunLimit(i)));
			runs[i] = levels[i] % 2 == 1 ? run.reverse().toString() : run.toString();
		}
		Bidi.reorderVisually(levels, 0, runs, 0, count);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
			sb.append(runs[i]);
		return sb.toString();
	}
}
