/* Stand-in for the host server's custom scalar type: not the host's code, only what the bundle uses. */
package coldfusion.graphql.client;

/**
 * A value of a GraphQL custom scalar type.
 */
public interface CustomScalar {
}
