/*
 * Pairs an Apollo ScalarType with the raw value carried for it, as a mutable CustomScalar holder;
 * the constructor sets both fields and either can be replaced later through its setter.
 */
package coldfusion.graphql.graphqlClient.custom;

import coldfusion.graphql.client.CustomScalar;

import com.apollographql.apollo.api.ScalarType;

public class CFGraphQLCustomScalar implements CustomScalar {
    private ScalarType scalarType = null;
    private Object value = null;

    public ScalarType getScalarType() {
        return scalarType;
    }

    public void setScalarType(ScalarType scalarType) {
        this.scalarType = scalarType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public CFGraphQLCustomScalar(ScalarType type, Object val) {
        this.scalarType = type;
        this.value = val;
    }

    @Override
    public String toString() {
        // The label starts with CFCustomScalar, not the class name, so searches in logs must use
        // that prefix.
        return "CFCustomScalar [scalarType=" + scalarType + ", value=" + value + "]";
    }
}
