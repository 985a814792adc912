/*
 * Declares an empty public class with no fields or methods.
 */
package coldfusion.graphql.graphqlClient;

public class CFGraphQLClientLogger {
}
