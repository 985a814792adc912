/* Stand-in for the host server's GraphQL client interface: not the host's code, only what the bundle uses. */
package coldfusion.graphql.client;

import coldfusion.monitor.beans.TagAttributeList;

/**
 * What every GraphQL client that the host hands to scripts is.
 */
public interface GraphQLClient {

    /**
     * The base tags of every monitored GraphQL call; each call reports a copy.
     */
    TagAttributeList tagAttributeList = new TagAttributeList();
}
