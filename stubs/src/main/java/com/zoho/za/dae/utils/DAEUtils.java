// Stand-in for the data engine's utilities (com.zoho.za.dae.utils.DAEUtils): where the log index lives, the ES folder of the server home.
package com.zoho.za.dae.utils;

import java.io.File;

public class DAEUtils {

    public static String getESPath() {
        return new File(System.getProperty("server.home", "."), "ES").getAbsolutePath();
    }
}
