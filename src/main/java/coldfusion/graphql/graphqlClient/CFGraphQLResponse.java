/*
 * Holds the parts of an Apollo response in a ColdFusion struct subclass: the data as text, the
 * error list, the cache flag, and the name, document, variables and id of the operation that was
 * sent. The constructor starts every field empty or null. populateGraphQLResponse then fills all
 * of them in one step from a response, or the setters fill them one at a time.
 */
package coldfusion.graphql.graphqlClient;

import coldfusion.runtime.Struct;

import com.apollographql.apollo.api.Error;
import com.apollographql.apollo.api.Response;

import java.util.List;
import java.util.Map;

public class CFGraphQLResponse extends Struct{

    /**
     * Starts empty, and populateGraphQLResponse resets it to empty when the response carries no
     * data, so it only becomes null through setData.
     */
    private String data = "";
    /**
     * Null until populated; the list reference returned by Apollo is kept as is, not copied.
     */
    private List<Error> errors = null;
    private boolean hasErrors = false;
    private boolean isCachedResponse = false;
    private String operationName = "";
    private String queryDocument = "";
    private Map<String,Object> variables = null;
    private String operationId = "";

    /**
     * Copies every field from an Apollo response. A response with no data, only errors, leaves
     * data empty.
     */
    public void populateGraphQLResponse(Response response){
        this.data = response.getData() == null ? "" : response.getData().toString();
        this.errors =response.getErrors();
        this.hasErrors = response.hasErrors();
        this.isCachedResponse = response.isFromCache();
        // Name, document, variables and id all come from the operation the response answers, so
        // they describe the request that was sent, not the server's reply.
        this.operationName = response.getOperation().name().name();
        this.queryDocument = response.getOperation().queryDocument();
        this.variables = response.getOperation().variables().valueMap();
        this.operationId = response.getOperation().operationId();
    }
    public CFGraphQLResponse(){
        this.data = "";
        this.errors = null;
        this.hasErrors = false;
        this.isCachedResponse = false;
        this.operationName = "";
        this.queryDocument = "";
        this.variables = null;
        this.operationId = "";
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    public boolean isCachedResponse() {
        return isCachedResponse;
    }

    public void setCachedResponse(boolean cachedResponse) {
        isCachedResponse = cachedResponse;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getQueryDocument() {
        return queryDocument;
    }

    public void setQueryDocument(String queryDocument) {
        this.queryDocument = queryDocument;
    }

    public Map<String,Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String,Object> variables) {
        this.variables = variables;
    }
}
