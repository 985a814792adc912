/*
 * Holds what a custom-scalar adapter needs to call back into CFML code: an encode UDF, a decode
 * UDF, the FusionContext and NeoPageContext to run them in, and the ScalarType the adapter serves.
 * The class is abstract and defines none of the CustomTypeAdapter conversion methods itself, so a
 * concrete subclass supplies them and reads this state through the getters. All five fields are
 * set by the constructor, and each can be swapped later through its setter.
 */
package coldfusion.graphql.graphqlClient.custom;

import coldfusion.filter.FusionContext;
import coldfusion.graphql.client.CustomScalar;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import com.apollographql.apollo.api.CustomTypeAdapter;
import com.apollographql.apollo.api.ScalarType;

public abstract class CFGraphQLCustomTypeAdapter implements CustomTypeAdapter<CustomScalar> {
    private UDFMethod encode = null;
    private UDFMethod decode = null;
    private FusionContext fusionContext = null;
    private NeoPageContext pageContext = null;
    private ScalarType scalarType = null;

    /**
     * No argument is checked, so any field may start out null and a subclass has to allow for
     * that.
     */
    public CFGraphQLCustomTypeAdapter(UDFMethod encode, UDFMethod decode, FusionContext fusionContext, NeoPageContext pageContext, ScalarType scalarType) {
        this.encode = encode;
        this.decode = decode;
        this.fusionContext = fusionContext;
        this.pageContext = pageContext;
        this.scalarType = scalarType;
    }

    public ScalarType getScalarType() {
        return scalarType;
    }

    public void setScalarType(ScalarType scalarType) {
        this.scalarType = scalarType;
    }

    public NeoPageContext getPageContext() {
        return pageContext;
    }

    public void setPageContext(NeoPageContext pageContext) {
        this.pageContext = pageContext;
    }

    public UDFMethod getEncode() {
        return encode;
    }

    public void setEncode(UDFMethod encode) {
        this.encode = encode;
    }

    public UDFMethod getDecode() {
        return decode;
    }

    public void setDecode(UDFMethod decode) {
        this.decode = decode;
    }

    public FusionContext getFusionContext() {
        return fusionContext;
    }

    public void setFusionContext(FusionContext fusionContext) {
        this.fusionContext = fusionContext;
    }

    @Override
    public String toString() {
        return "CFCustomTypeAdapter [encode=" + encode + ", decode=" + decode + ", fusionContext=" + fusionContext
                + ", pageContext=" + pageContext + ", scalarType=" + scalarType + "]";
    }
}
