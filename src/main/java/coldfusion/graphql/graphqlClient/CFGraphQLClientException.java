/*
 * Unchecked exception for the GraphQL client that carries an optional type tag beside the message
 * or cause; only the single-String constructor leaves the tag null.
 */
package coldfusion.graphql.graphqlClient;

public class CFGraphQLClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final String type;

    public CFGraphQLClientException(String e) {
        super(e);
        this.type = null;
    }

    /**
     * With only a cause, Throwable takes the cause's toString as this exception's message.
     */
    public CFGraphQLClientException(String type, Throwable e) {
        super(e);
        this.type = type;
    }

    public CFGraphQLClientException(String type, String errMsg) {
        super(errMsg);
        this.type = type;
    }

    public CFGraphQLClientException(String type, String errMsg, Throwable e) {
        super(errMsg, e);
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}
