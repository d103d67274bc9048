/*
 * Holds voter names, each with the groups or delegation captions through which it was reached,
 * sorted by user name, so that one voter set can be subtracted from another and printed.
 * BallotStatus fills instances with addUser and addGroup, then calls removeVoters and the text
 * getters.
 */
package com.cyteto.v20.workflow;

import com.cyteto.bsmcommons.StringList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BallotStatusVoters
{

    /**
     * Maps display name to its distinct group names; the list is empty for users added directly.
     */
    private Map<String, List<String>> voters =
        new TreeMap<String, List<String>>();



    public void addUser( String userName )
    {

        if ( !voters.containsKey( userName ) )
        {

            voters.put( userName, new ArrayList<String>() );

        }

    }


    
    public void addGroup( String userName, String groupName )
    {

        List<String> groupNames = voters.get( userName );

        if ( groupNames == null )
        {

            groupNames = new ArrayList<String>();

            voters.put( userName, groupNames );

        }

        if ( !groupNames.contains( groupName ) )
        {

            groupNames.add( groupName );

        }

    }


    
    /**
     * Removes the other set's groups from each matching user and drops any user left with no
     * groups. Removal is deferred to a second loop, which keeps iteration valid even when the
     * argument is this same object.
     */
    public void removeVoters( BallotStatusVoters voters )
    {

        List<String> emptyLists = new ArrayList<String>();
        
        for ( Map.Entry<String, List<String>> entry: voters.voters.entrySet() )
        {

            List<String> groups = this.voters.get( entry.getKey() );
            
            if ( groups != null )
            {

                groups.removeAll( entry.getValue() );

            }

            if ( groups == null || groups.isEmpty() )
            {

                emptyLists.add( entry.getKey() );

            }

        }

        for ( String emptyList: emptyLists )
        {
            
            this.voters.remove( emptyList );
            
        }
        
    }


    
    /*
     * User names, each optionally followed by its groups in parentheses
     */
    
    public String getUserNames( boolean withGroup )
    {

        // Example: Alice with G1 and G2 and Bob with none give "Alice (G1, G2)\nBob" with groups,
        // or "Alice, Bob" without.
        String result = "";
        
        int u = 0;
        
        for ( String userName: voters.keySet() )
        {
            
            List<String> groupNames = voters.get( userName );

            if ( u > 0 )
            {
                
                result += ( withGroup ? "\n" : ", " );
                
            }
            
            result += userName;
            
            if ( withGroup )
            {

                for ( int g = 0; g < groupNames.size(); g++ )
                {

                    if ( g == 0 )
                    {

                        result += " (";

                    }

                    result += groupNames.get( g );

                    if ( g == groupNames.size() - 1 )
                    {

                        result += ")";

                    }
                    else
                    {

                        result += ", ";

                    }

                }

            }

            u++;
        
        }
        
        return result;

    }


    
    /*
     * Distinct group names of all users, one per line
     */
    
    public String getGroupNames()
    {

        // Each group appears once, in the order first met while walking users alphabetically and
        // their groups in insertion order.
        StringList result = new StringList( "\n" );

        for ( List<String> groupNames: voters.values() )
        {

            for ( String groupName: groupNames )
            {

                if ( !result.contains( groupName ) )
                {

                    result.add( groupName );

                }

            }

        }

        return result.toString();

    }


    
    public boolean isEmpty()
    {
        
        return voters.isEmpty();
        
    }



    @Override
    public String toString()
    {

        return voters.toString();

    }

}
