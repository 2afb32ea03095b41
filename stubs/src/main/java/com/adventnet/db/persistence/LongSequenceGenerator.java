// Stand-in for the framework's key generator (com.adventnet.db.persistence.LongSequenceGenerator): a long sequence whose state is the SeqGenState row named after it.
package com.adventnet.db.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LongSequenceGenerator {

    /** The sequence name, "Table.COLUMN". */
    protected String name;
    /** The last value given. */
    protected long currVal;

    public void init(String name) throws PersistenceException {
        this.name = name;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT currentbatchend FROM seqgenstate WHERE seqname = ?")) {
            select.setString(1, name);
            try (ResultSet rs = select.executeQuery()) {
                currVal = rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new PersistenceException("Unable to read the state of sequence " + name, e);
        }
    }

    public Object getStartValue() {
        return currVal;
    }

    public void setValue(Long value) throws DataAccessException {
        currVal = value;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement update = connection.prepareStatement("UPDATE seqgenstate SET currentbatchend = ? WHERE seqname = ?")) {
            update.setLong(1, currVal);
            update.setString(2, name);
            if (update.executeUpdate() == 0) {
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO seqgenstate (seqname, currentbatchend) VALUES (?, ?)")) {
                    insert.setString(1, name);
                    insert.setLong(2, currVal);
                    insert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Unable to store the state of sequence " + name, e);
        }
    }

    /** The next value of the sequence, stored before it is given. */
    public synchronized Long nextValue() {
        setValue(currVal + 1);
        return currVal;
    }
}
