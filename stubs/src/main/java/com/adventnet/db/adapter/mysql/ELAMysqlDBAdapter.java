// Stand-in for the framework's MySQL adapter (com.adventnet.db.adapter.mysql.ELAMysqlDBAdapter), loaded by name.
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.DBAdapter;

public class ELAMysqlDBAdapter extends DBAdapter {
}
