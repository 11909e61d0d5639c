/*
 * Reads query output line by line into BusinessObjects: an unindented line starts a new object,
 * and the indented lines below it set that object's id or attribute values. Objects are appended
 * to one result list, which keeps growing across parse calls.
 */
package com.dassault_systemes.i3dx.appsmodel.matrix.mql.parsers;

import com.dassault_systemes.i3dx.appsmodel.matrix.BusinessObject;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the output of "temp query bus" and "expand bus": a line "TYPE NAME REVISION" per object,
 * followed by its selects "    SELECT = VALUE".
 */
public class MQLParserBus {

    private final List<BusinessObject> result = new ArrayList<>();

    public void parse(Reader reader) throws MQLException {
        BufferedReader in = new BufferedReader(reader);
        BusinessObject current = null;
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                if (!Character.isWhitespace(line.charAt(0))) {
                    int first = line.indexOf(' ');
                    int last = line.lastIndexOf(' ');
                    // With fewer than two spaces the line cannot hold a type, a name and a
                    // revision.
                    if (first < 0 || first == last) {
                        throw new MQLException("Unexpected line: " + line);
                    }
                    // The type ends at the first space and the revision starts after the last, so
                    // the name may hold spaces: "RoleDefinition My Role -" gives the name "My
                    // Role".
                    current = new BusinessObject(line.substring(0, first),
                            line.substring(first + 1, last), line.substring(last + 1));
                    result.add(current);
                } else if (current != null) {
                    String select = line.trim();
                    int equal = select.indexOf(" =");
                    if (equal < 0) {
                        throw new MQLException("Unexpected line: " + line);
                    }
                    String key = select.substring(0, equal);
                    String value = line.substring(line.indexOf(" =") + 2);
                    // From "    id = 123" the key is "id", and the one space after " =" is
                    // dropped, leaving "123".
                    value = value.startsWith(" ") ? value.substring(1) : value;
                    if (key.equals("id")) {
                        current.setId(value);
                    } else if (key.startsWith("attribute[") && key.endsWith("]")) {
                        // Strips "attribute[" (10 characters) and "]", so "attribute[Role Icon]"
                        // is stored under "Role Icon"; any other key is ignored.
                        current.setAttribute(key.substring(10, key.length() - 1), value);
                    }
                }
            }
        } catch (IOException e) {
            throw new MQLException(e.getMessage());
        }
    }

    public List<BusinessObject> getResult() {
        return result;
    }
}
