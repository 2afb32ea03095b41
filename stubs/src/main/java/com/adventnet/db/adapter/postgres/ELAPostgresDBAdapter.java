// Stand-in for the framework's PostgreSQL adapter (com.adventnet.db.adapter.postgres.ELAPostgresDBAdapter), loaded by name.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;

public class ELAPostgresDBAdapter extends DBAdapter {
}
