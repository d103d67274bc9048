package com.cyteto.v20.sql;

import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.JdbcConfigurationContainer;
import com.cyteto.v20.datastore.sql.SqlUtils;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Keeps one DataSource per jdbc configuration name. Each is created on first request and reused
 * until clear.
 */
public class DataSourcePool {

    private static DataSourcePool instance = new DataSourcePool();

    private Map<String, DataSource> cache = new HashMap<>();

    /**
     * Looks up the data source by the given name and jdbc configuration. Returns null if no
     * jdbc configuration with that name is found.
     *
     * @param jdbcName the name of the jdbc configuration
     * @param jdbcConfigs the available jdbc configurations
     * @param encryptionManager used to decrypt the password
     *
     * @return the data source or null
     */
    public DataSource getDatasource( String jdbcName, JdbcConfigurationContainer jdbcConfigs,
        EncryptionManager encryptionManager )
        throws EncryptionException, ClassNotFoundException, SQLException {

        DataSource result;

        // The cache is only read here. Creation happens in the other overload, which checks again
        // under the lock, so concurrent first requests create only one data source per name.
        synchronized (cache) {
            result = cache.get(jdbcName);
        }

        if (result != null) {
            return result;
        }

        // An unknown configuration name returns null and caches nothing.
        JDBC jdbc = jdbcConfigs.get(jdbcName);
        if (jdbc != null) {
            return getDatasource(jdbc, encryptionManager);
        }

        return null;
    }

    public DataSource getDatasource( JDBC jdbc, EncryptionManager encryptionManager )
        throws EncryptionException, ClassNotFoundException, SQLException {
        String jdbcName = jdbc.getName();

        // Decryption and creation run while the lock is held, so requests for other names wait
        // until they finish.
        synchronized (cache) {
            DataSource result = cache.get(jdbcName);
            if (result == null) {
                String poolName = jdbc.getName();
                String driver = jdbc.getDriver();
                String login = jdbc.getUser();
                // The password is decrypted only when a data source is created. If decryption
                // fails, the exception propagates and nothing is cached.
                String password = encryptionManager.decrypt(jdbc.getPassword());
                String url = jdbc.getURL();
                result = SqlUtils.createDataSource(poolName, driver, url, login, password);
                cache.put(jdbcName, result);
            }
            return result;
        }
    }

    /**
     * Each pool is unregistered before the map is emptied, so later requests build fresh data
     * sources.
     */
    public void clear() {
        synchronized (cache) {
            for (DataSource dataSource : cache.values()) {
                SqlUtils.unregisterPool(dataSource);
            }
            cache.clear();
        }
    }

    public static DataSourcePool getInstance() {
        return instance;
    }

    public void logUsage( PrintWriter printWriter ) {

    }

    public void shutDown() {
        clear();
    }

}
