/*
 * Translates bucket lifecycle configuration between the service's own model classes and the AWS
 * SDK's BucketLifecycleConfiguration, in both directions. The toS3Model overloads cover the
 * configuration, each rule, the two transition kinds and the filter, and fromS3Model with its
 * private helpers handles the reverse path. Every converter returns null for null input, and list
 * fields are mapped element by element only when the list is present. Dates are strings in the
 * service model and Date objects in the SDK, and both directions use the single UTC pattern from
 * utcDateFormat. A string that cannot be parsed is reported as a BadRequestException with the
 * INVALID_DATE_PARAMETER key and the rejected text.
 */
package com.vmware.voss.converter;

import com.amazonaws.services.s3.model.AbortIncompleteMultipartUpload;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.lifecycle.LifecycleAndOperator;
import com.amazonaws.services.s3.model.lifecycle.LifecycleFilter;
import com.amazonaws.services.s3.model.lifecycle.LifecycleFilterPredicate;
import com.amazonaws.services.s3.model.lifecycle.LifecyclePrefixPredicate;
import com.amazonaws.services.s3.model.lifecycle.LifecycleTagPredicate;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.s3.Expiration;
import com.vmware.voss.model.s3.GeneralFilter;
import com.vmware.voss.model.s3.LifecycleConfiguration;
import com.vmware.voss.model.s3.LifecycleRule;
import com.vmware.voss.model.s3.NoncurrentVersionExpiration;
import com.vmware.voss.model.s3.NoncurrentVersionTransition;
import com.vmware.voss.model.s3.Tag;
import com.vmware.voss.model.s3.Transition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class BucketLifecycleConverter {

	// just for static methods
	private BucketLifecycleConverter() {
	}

	/**
	 * The pattern requires milliseconds and a trailing literal Z, so a timestamp written without
	 * the ".SSS" part fails to parse and is rejected as a bad request.
	 */
	private static SimpleDateFormat utcDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Convert from com.vmware.voss.model.s3.LifecycleConfiguration to
	 * com.amazonaws.services.s3.model.BucketLifecycleConfiguration
	 * 
	 * @param conf
	 * @return - the result com.amazonaws.services.s3.model.
	 *         BucketLifecycleConfiguration
	 */
	public static BucketLifecycleConfiguration toS3Model(
			LifecycleConfiguration conf) {
		// conf might be null.
		if (conf == null) {
			// A missing configuration passes through as null rather than as an empty SDK
			// configuration.
			return null;
		}

		BucketLifecycleConfiguration result = new BucketLifecycleConfiguration();
		// With no rules, the result keeps whatever rule list the SDK object starts with.
		if (conf.getRules() != null) {
			result.setRules(conf
					.getRules()
					.stream()
					.map(BucketLifecycleConverter::toS3Model)
					.collect(Collectors.toList()));
		}
		return result;
	}

	/**
	 * Convert from VOSS model com.vmware.voss.model.s3.LifecycleRule to S3A
	 * model.
	 * 
	 * @param conf
	 * @return
	 */
	public static BucketLifecycleConfiguration.Rule toS3Model(
			LifecycleRule conf) {
		if (conf == null) {
			return null;
		}

		BucketLifecycleConfiguration.Rule result = new BucketLifecycleConfiguration.Rule();
		result.setId(conf.getId());
		// The status string is copied as is; no value check happens here.
		result.setStatus(conf.getStatus());

		// A fresh SDK object is built, so only the day count is carried over.
		if (conf.getAbortIncompleteMultipartUpload() != null) {
			AbortIncompleteMultipartUpload abortSetting = new AbortIncompleteMultipartUpload();
			abortSetting.setDaysAfterInitiation(conf
					.getAbortIncompleteMultipartUpload()
					.getDaysAfterInitiation());
			result.setAbortIncompleteMultipartUpload(abortSetting);
		}

		if (conf.getExpiration() != null) {
			// Days and date are each copied when present; nothing here rejects a rule that sets
			// both.
			if (conf.getExpiration().getDays() != null) {
				result.setExpirationInDays(conf.getExpiration().getDays());

			}
			if (conf.getExpiration().getDate() != null) {
				try {
					// A new SimpleDateFormat per call, because instances are not thread-safe. The
					// quoted 'Z' is matched as literal text, so the format's zone is set to UTC.
					// The same pattern formats dates back in
					// fromS3Model.
					result.setExpirationDate(utcDateFormat()
							.parse(conf.getExpiration().getDate()));
				} catch (ParseException e) {
					// Passing the original string as the message argument lets the error show
					// exactly which value failed to parse.
					throw new BadRequestException(
							ErrorCategory.INVALID_ARGUMENT,
							"INVALID_DATE_PARAMETER", new Object[] { conf
									.getExpiration().getDate() });
				}
			}

			// The delete-marker flag is copied whenever an expiration element exists, whether or
			// not days or a date were given.
			result.setExpiredObjectDeleteMarker(conf.getExpiration()
					.isExpiredObjectDeleteMarker());
		}

		// A filter is always attached, and a null GeneralFilter yields a LifecycleFilter with a
		// null predicate. fromS3LifecycleFilter maps that back to a null filter, so an absent
		// filter survives a round trip.
		result.setFilter(new LifecycleFilter(toS3Model(conf.getFilter())));

		if (conf.getNoncurrentVersionExpiration() != null) {
			// Only the noncurrent day count is carried; the SDK rule keeps it as a plain field
			// rather than as an object.
			result.setNoncurrentVersionExpirationInDays(conf
					.getNoncurrentVersionExpiration().getNoncurrentDays());
		}

		if (conf.getNoncurrentVersionTransitions() != null) {
			result.setNoncurrentVersionTransitions(conf
					.getNoncurrentVersionTransitions().stream()
					.map(BucketLifecycleConverter::toS3Model)
					.collect(Collectors.toList()));
		}

		if (conf.getTransitions() != null) {
			result.setTransitions(conf.getTransitions().stream()
					.map(BucketLifecycleConverter::toS3Model)
					.collect(Collectors.toList()));
		}

		return result;
	}

	/**
	 * Convert from VOSS model com.vmware.voss.model.s3.
	 * NoncurrentVersionTransition to S3A model.
	 * 
	 * @param transition
	 * @return
	 */
	public static BucketLifecycleConfiguration.NoncurrentVersionTransition toS3Model(
			NoncurrentVersionTransition transition) {
		if (transition == null) {
			return null;
		}
		BucketLifecycleConfiguration.NoncurrentVersionTransition result = new BucketLifecycleConfiguration.NoncurrentVersionTransition();
		result.setDays(transition.getNoncurrentDays());
		result.setStorageClass(transition.getStorageClass());
		return result;
	}

	/**
	 * Convert from VOSS model com.vmware.voss.model.s3.Transition to S3A model.
	 * 
	 * @param transition
	 * @return
	 */
	public static BucketLifecycleConfiguration.Transition toS3Model(
			Transition transition) {
		if (transition == null) {
			return null;
		}
		BucketLifecycleConfiguration.Transition result = new BucketLifecycleConfiguration.Transition();
		// Without days, the SDK transition keeps its own default day value, which fromS3Model
		// reads back as unset when it is negative.
		if (transition.getDays() != null) {
			result.setDays(transition.getDays());
		}
		if (transition.getDate() != null) {
			try {
				result.setDate(utcDateFormat()
						.parse(transition.getDate()));
			} catch (ParseException e) {
				throw new BadRequestException(ErrorCategory.INVALID_ARGUMENT,
						"INVALID_DATE_PARAMETER",
						new Object[] { transition.getDate() });
			}
		}
		result.setStorageClass(transition.getStorageClass());
		return result;
	}

	/**
	 * Convert from VOSS model com.vmware.voss.model.s3.GeneralFilter to S3A
	 * model. Following S3A class hierarchy, AND tag is categorized as filter
	 * and there can only be one subSelector either prefix or tag or AND which
	 * means the filter should have prefix AND at least one tag. See
	 * com.amazonaws.services.s3.model.lifecycle.LifecycleFilter
	 * 
	 * @param filter
	 * @return
	 */
	public static LifecycleFilterPredicate toS3Model(GeneralFilter filter) {
		if (filter == null) {
			return null;
		}
		// Validation runs before any predicate is built.
		S3EntityConverter.validateFilterSubTag(filter);
		LifecycleFilterPredicate result = null;
		// The And element takes precedence over a top-level prefix or tag. If none of the three is
		// set, the result is null and the rule gets a filter with no predicate.
		if (filter.getAnd() != null) {
			List<LifecycleFilterPredicate> operands = new ArrayList<LifecycleFilterPredicate>();
			// Operands are added with the prefix first and then the tags in list order;
			// fromS3LifecycleFilter relies on instanceof, not position, when reading them back.
			if (filter.getAnd().getPrefix() != null) {
				operands.add(new LifecyclePrefixPredicate(filter.getAnd()
						.getPrefix()));
			}
			if (filter.getAnd().getTags() != null
					&& !filter.getAnd().getTags().isEmpty()) {
				filter.getAnd()
						.getTags()
						.stream()
						.forEach(
								element -> {
									com.amazonaws.services.s3.model.Tag tag = new com.amazonaws.services.s3.model.Tag(
											element.getKey(), element
													.getValue());
									operands.add(new LifecycleTagPredicate(tag));
								});
			}
			// The AND operator is built even when it ends up with no operands.
			result = new LifecycleAndOperator(operands);
		} else if (filter.getPrefix() != null) {
			result = new LifecyclePrefixPredicate(filter.getPrefix());
		} else if (filter.getTag() != null) {
			com.amazonaws.services.s3.model.Tag tag = new com.amazonaws.services.s3.model.Tag(
					filter.getTag().getKey(), filter.getTag().getValue());
			result = new LifecycleTagPredicate(tag);
		}
		return result;
	}

	/**
	 * Convert from S3A
	 * com.amazonaws.services.s3.model.BucketLifecycleConfiguration to VOSS
	 * com.vmware.voss.model.s3.LifecycleConfiguration.
	 * 
	 * @param conf
	 *            - com.amazonaws.services.s3.model.
	 *            BucketLifecycleConfiguration
	 * @return com.vmware.voss.model.s3.LifecycleConfiguration
	 */
	public static LifecycleConfiguration fromS3Model(
			BucketLifecycleConfiguration conf) {
		// conf might be null.
		if (conf == null) {
			return null;
		}
		LifecycleConfiguration result = new LifecycleConfiguration();
		if (conf.getRules() != null) {
			result.setRules(conf.getRules().stream()
					.map(BucketLifecycleConverter::fromS3Model)
					.collect(Collectors.toList()));
		}

		return result;
	}

	/**
	 * Convert lifecycle rule from S3A to VOSS model.
	 * 
	 * @param rule
	 * @return
	 */
	private static LifecycleRule fromS3Model(
			BucketLifecycleConfiguration.Rule rule) {
		if (rule == null) {
			return null;
		}
		LifecycleRule result = new LifecycleRule();
		result.setId(rule.getId());
		result.setStatus(rule.getStatus());
		// A filter whose predicate is null or a blank prefix converts to null, so the rule ends up
		// with no filter.
		if (rule.getFilter() != null) {
			result.setFilter(fromS3LifecycleFilter(rule.getFilter()));
		}
		if (rule.getTransitions() != null) {
			result.setTransitions(rule
					.getTransitions()
					.stream()
					.map(element -> {
						Transition t = new Transition();
						// The same pattern that parsed the date formats it back, so a valid input
						// string such as one ending in ".000Z" returns unchanged.
						if (element.getDate() != null) {
							t.setDate(utcDateFormat()
									.format(element.getDate()));
						}
						// Negative day counts are treated as unset, so a date-only transition
						// comes back without days.
						if (element.getDays() >= 0) {
							t.setDays(element.getDays());
						}
						t.setStorageClass(element.getStorageClassAsString());
						return t;
					}).collect(Collectors.toList()));
		}
		if (rule.getNoncurrentVersionTransitions() != null) {
			result.setNoncurrentVersionTransitions(rule
					.getNoncurrentVersionTransitions()
					.stream()
					.map(element -> {
						NoncurrentVersionTransition n = new NoncurrentVersionTransition();
						n.setNoncurrentDays(element.getDays());
						n.setStorageClass(element.getStorageClassAsString());
						return n;
					}).collect(Collectors.toList()));
		}
		// A negative value means the rule has no noncurrent expiration, and no expiration object
		// is created.
		if (rule.getNoncurrentVersionExpirationInDays() >= 0) {
			NoncurrentVersionExpiration s3Expiration = new NoncurrentVersionExpiration();
			s3Expiration.setNoncurrentDays(rule
					.getNoncurrentVersionExpirationInDays());
			result.setNoncurrentVersionExpiration(s3Expiration);
		}
		if (rule.getAbortIncompleteMultipartUpload() != null) {
			com.vmware.voss.model.s3.AbortIncompleteMultipartUpload abortSettings = new com.vmware.voss.model.s3.AbortIncompleteMultipartUpload();
			abortSettings.setDaysAfterInitiation(rule
					.getAbortIncompleteMultipartUpload()
					.getDaysAfterInitiation());
			result.setAbortIncompleteMultipartUpload(abortSettings);
		}
		// An Expiration object is always set, even for rules with no expiration, and only one
		// field is filled. Days win over the date, and the date wins over the delete marker. For
		// example, a rule with 30 days and the delete marker set returns days 30 and drops the
		// marker.
		Expiration expiration = new Expiration();
		if (rule.getExpirationInDays() >= 0) {
			expiration.setDays(rule.getExpirationInDays());
		} else if (rule.getExpirationDate() != null) {
			expiration.setDate(utcDateFormat().format(rule
					.getExpirationDate()));
		} else {
			expiration.setExpiredObjectDeleteMarker(rule
					.isExpiredObjectDeleteMarker());
		}
		result.setExpiration(expiration);
		return result;
	}

	/**
	 * Convert LifecycleFilter from S3A to VOSS model. Following S3A class
	 * hierarchy, AND tag is categorized as filter and there can only be one
	 * subSelector either prefix or tag or AND which means the filter should
	 * have prefix AND at least one tag.See
	 * com.amazonaws.services.s3.model.lifecycle.LifecycleFilter
	 * 
	 * @param filter
	 * @return
	 */
	private static GeneralFilter fromS3LifecycleFilter(LifecycleFilter filter) {
		// Both a missing filter and a filter without a predicate map to null.
		if (filter == null || filter.getPredicate() == null) {
			return null;
		}
		GeneralFilter result = null;
		if (filter.getPredicate() instanceof LifecycleAndOperator) {
			GeneralFilter.And and = new GeneralFilter.And();
			((LifecycleAndOperator) filter.getPredicate()).getOperands()
					.stream()
					.forEach(
							element -> {
								if (element instanceof LifecyclePrefixPredicate) {
									and.setPrefix(((LifecyclePrefixPredicate) element)
											.getPrefix());
								} else if (element instanceof LifecycleTagPredicate) {
									com.amazonaws.services.s3.model.Tag s3Tag = ((LifecycleTagPredicate) element)
											.getTag();
									Tag tag = new Tag();
									tag.setKey(s3Tag.getKey());
									tag.setValue(s3Tag.getValue());
									// Tags are appended in the order the operands come back from
									// the AND operator.
									and.getTags().add(tag);

								}
							});
			result = new GeneralFilter();
			result.setAnd(and);

		} else if (filter.getPredicate() instanceof LifecyclePrefixPredicate) {
			String prefix = ((LifecyclePrefixPredicate) filter.getPredicate())
					.getPrefix();
			// A blank prefix produces no filter at all. For example, a prefix of "" returns null
			// instead of a GeneralFilter with an empty prefix.
			if (StringUtils.isNotBlank(prefix)) {
				result = new GeneralFilter();
				result.setPrefix(prefix);
			}

		} else if (filter.getPredicate() instanceof LifecycleTagPredicate) {
			// A single tag predicate maps to the filter's top-level tag, not to an And with one
			// tag.
			com.amazonaws.services.s3.model.Tag s3Tag = ((LifecycleTagPredicate) filter
					.getPredicate()).getTag();
			Tag tag = new Tag();
			tag.setKey(s3Tag.getKey());
			tag.setValue(s3Tag.getValue());
			result = new GeneralFilter();
			result.setTag(tag);
		}

		return result;
	}

}
