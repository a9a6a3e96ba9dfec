// Stand-in for the czechpoint logic library (not served): only the member com.zenletia.jam.glue.AccomGlue calls.
package co.uk.czechpoint.logic;

import com.zenletia.jpeer.Record;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one accommodation object from a CSV file (UTF-8, comma separated, cells may be
 * double-quoted with "" for a quote). The first line names the record fields, the second line
 * holds their values; further lines are ignored. The names are the fields AccomGlue reads,
 * e.g. Name, Type, Town, Address, and per price row i: ClientRate<i>, PeriodFrom<i>,
 * PeriodTo<i>, RackRate<i>.
 */
public class ImportHelper {

	/**
	 * Returns a record without engine and id (addRecord gives it both). Throws IOException when
	 * the file cannot be read or lacks the header or the value line.
	 */
	public static Record createRecordFromFile(String fileName) throws IOException {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
		try {
			String header = in.readLine();
			String values = in.readLine();
			if (header == null || values == null) {
				throw new IOException("No header and value line in " + fileName);
			}
			List names = splitLine(header);
			List cells = splitLine(values);
			Record record = new Record();
			for (int i = 0; i < names.size() && i < cells.size(); i++) {
				String name = ((String)names.get(i)).trim();
				if (name.equals("")) continue;
				record.setFieldAsString(name, (String)cells.get(i));
			}
			return record;
		} finally {
			in.close();
		}
	}

	protected static List splitLine(String line) {
		List cells = new ArrayList();
		StringBuffer cell = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (quoted) {
				if (ch == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						cell.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					cell.append(ch);
				}
			} else if (ch == '"') {
				quoted = true;
			} else if (ch == ',') {
				cells.add(cell.toString());
				cell = new StringBuffer();
			} else {
				cell.append(ch);
			}
		}
		cells.add(cell.toString());
		return cells;
	}
}
