// Stand-in for the licensing library's command-line helper (com.adventnet.tools.prevalent.CMDClass): the users a licence file names.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CMDClass {

    /** The Name attributes of the licence's User elements; one empty entry when it names none or cannot be read. */
    public Vector getUserList(String licenseFile) {
        Vector<String> users = new Vector<>();
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(licenseFile)).getElementsByTagName("User");
            for (int i = 0; i < list.getLength(); i++) {
                users.add(((Element) list.item(i)).getAttribute("Name"));
            }
        } catch (Exception unreadable) {
            // no users
        }
        if (users.isEmpty()) {
            users.add("");
        }
        return users;
    }
}
