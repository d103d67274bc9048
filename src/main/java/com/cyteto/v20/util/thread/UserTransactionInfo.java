package com.cyteto.v20.util.thread;

import com.cyteto.v20.access.UserId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Totals of the finished transactions of one user, kept for all users of the JVM.
 */
public class UserTransactionInfo {

    private static final Map<UserId, UserTransactionInfo> infos = new HashMap<>();

    private final UserId userId;
    private String userName;
    private long totalTransactionCount;
    private long totalTransactionTime;


    private UserTransactionInfo( UserId userId, String userName ) {
        this.userId = userId;
        this.userName = userName;
    }


    /**
     * Returns the info of the user. A known user name replaces the stored one.
     *
     * @param create true to create the info if the user has none yet
     * @return the info, or null if there is none and create is false
     */
    public static UserTransactionInfo getInfo( UserId userId, String userName, boolean create ) {
        synchronized ( infos ) {
            UserTransactionInfo info = infos.get( userId );
            if ( info == null && create ) {
                info = new UserTransactionInfo( userId, userName );
                infos.put( userId, info );
            }
            if ( info != null && userName != null ) {
                info.userName = userName;
            }
            return info;
        }
    }


    /**
     * All infos, the user with the longest total transaction time first.
     */
    public static List<UserTransactionInfo> getDumpByTime() {
        List<UserTransactionInfo> result;
        synchronized ( infos ) {
            result = new ArrayList<>( infos.values() );
        }
        result.sort( Comparator.comparingLong( UserTransactionInfo::getTotalTransactionTime ).reversed() );
        return result;
    }


    public static void reset() {
        synchronized ( infos ) {
            infos.clear();
        }
    }


    public synchronized void add( int transactionCount, long transactionTime ) {
        totalTransactionCount += transactionCount;
        totalTransactionTime += transactionTime;
    }


    public UserId getUserId() {
        return userId;
    }


    public String getUserName() {
        return userName;
    }


    public synchronized long getTotalTransactionCount() {
        return totalTransactionCount;
    }


    public synchronized long getTotalTransactionTime() {
        return totalTransactionTime;
    }

}
