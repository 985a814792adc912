/*
 * Keeps one shared table that turns caching settings, given as key/value pairs, into setter calls
 * on a CFGraphQLCacheConfig. getInstance builds the table once, lazily, with double-checked
 * locking. CFGraphQLConfigMetadata reads it when it fills a nested cache_configuration value.
 */
package coldfusion.graphql.graphqlClient.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.graphql.graphqlClient.config.CFGraphQLCacheConfig;

public class CFGraphQLCacheConfigMetadata {

	/**
	 * Volatile, so the double-checked read outside the lock never sees a half-built object.
	 */
	private static volatile CFGraphQLCacheConfigMetadata instance = null;

	private ConsumerMap<CFGraphQLCacheConfig> consumerMap = null;

	public static CFGraphQLCacheConfigMetadata getInstance() {
		if (instance == null) {
			synchronized (CFGraphQLCacheConfigMetadata.class) {
				if (instance == null) {
					instance = new CFGraphQLCacheConfigMetadata();
				}
			}
		}
		return instance;
	}

	private CFGraphQLCacheConfigMetadata() {
		consumerMap = new ConsumerMap<>();
		// All four keys are read as plain strings, and nothing in this class parses policy or
		// cache names any further.
		consumerMap.put("cache_headers",
				new ConsumerValidator<CFGraphQLCacheConfig>(
						(graphQLCacheConf,
								value) -> graphQLCacheConf.setCacheHeaders(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
						null));
		consumerMap.put("cache_policy",
				new ConsumerValidator<CFGraphQLCacheConfig>(
						(graphQLCacheConf,
								value) -> graphQLCacheConf.setCachePolicy(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
						null));
		consumerMap
				.put("http_cache",
						new ConsumerValidator<CFGraphQLCacheConfig>(
								(graphQLCacheConf, value) -> graphQLCacheConf
										.setHttpCache(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
								null));
		consumerMap.put("normalized_cache",
				new ConsumerValidator<CFGraphQLCacheConfig>(
						(graphQLCacheConf,
								value) -> graphQLCacheConf.setNormalizedCache(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
						null));
	}

	public ConsumerMap<CFGraphQLCacheConfig> getConsumerMap() {
		return consumerMap;
	}

	/**
	 * Swapping the map changes how every later lookup through this shared instance maps cache
	 * keys.
	 */
	public void setConsumerMap(ConsumerMap<CFGraphQLCacheConfig> consumerMap) {
		this.consumerMap = consumerMap;
	}

	public static void setInstance(CFGraphQLCacheConfigMetadata instance) {
		CFGraphQLCacheConfigMetadata.instance = instance;
	}

}
