/*
 * Runs prepared statements with string parameters and turns the outcome into plain values. Query
 * rows become a JSONArray of maps keyed by column label, and updates become a boolean. Any
 * SQLException is sent to the given Producer at level 2 instead of being thrown.
 */
package com.pritadex.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Executa PreparedStatements com parametros em ordem (null: nenhum); falhas vao ao Producer no
 * nivel 2.
 */
public class DB {

    private static void bind(PreparedStatement pstmt, String[] params) throws SQLException {

        // Clearing first keeps parameters from an earlier use of the same statement from leaking
        // into this call.
        pstmt.clearParameters();
        if (params == null)
            return;

        // JDBC indexes start at 1, so params[0] binds the first placeholder. Every value is bound
        // as a string.
        for (int i = 0; i < params.length; i++)
            pstmt.setString(i + 1, params[i]);
    } // bind

    /**
     * Returns the rows keyed by column label, or null on failure.
     */
    public static JSONArray executeQuery(Producer p, PreparedStatement pstmt, String[] params) {

        JSONArray rows = new JSONArray();

        try {
            bind(pstmt, params);
            ResultSet rs = pstmt.executeQuery();
            ResultSetMetaData md = rs.getMetaData();

            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                rows.add(row);
            } // while

            rs.close();
        } catch (SQLException x) {
            p.sendMessage(2, x.getMessage());
            return null;
        } // try

        return rows;
    } // executeQuery

    public static boolean executeUpdate(Producer p, PreparedStatement pstmt, String[] params) {

        try {
            bind(pstmt, params);
            pstmt.executeUpdate();
        } catch (SQLException x) {
            p.sendMessage(2, x.getMessage());
            return false;
        } // try

        return true;
    } // executeUpdate
}
