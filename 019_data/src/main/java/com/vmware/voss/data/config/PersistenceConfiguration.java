/*
 * Exposes a Spring bean: a JPA repository for ObjectInfo built on the injected EntityManager, with
 * two query helpers. find runs a sorted, filtered query for a window of rows without the count
 * query a Page would need. getQueryString builds such a query, rewrites camel-case names in its
 * text to underscore form, then writes each bound parameter value into the text in place of its
 * placeholder.
 */
package com.vmware.voss.data.config;

import com.google.common.base.CaseFormat;
import com.vmware.voss.data.model.ObjectInfo;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Parameter;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

@Configuration
public class PersistenceConfiguration {
    @PersistenceContext
    private EntityManager entityManager;

    @Bean
    public ObjectInfoUtilRepository getObjectInfoUtilRepository() {
        return new ObjectInfoUtilRepository(ObjectInfo.class, entityManager);
    }

    public static class ObjectInfoUtilRepository extends SimpleJpaRepository<ObjectInfo, String> {
        private static final Logger logger = LoggerFactory.getLogger(ObjectInfoUtilRepository.class);
        /**
         * Matches a colon, the parameter name and one non-digit character, so name p does not also
         * match inside :p1; the match includes that trailing character.
         */
        public static final String PARAM_PATTERN = ":%s[^\\d]";

        public ObjectInfoUtilRepository(JpaEntityInformation<ObjectInfo, ?> entityInformation, EntityManager entityManager) {
            super(entityInformation, entityManager);
        }

        public ObjectInfoUtilRepository(Class<ObjectInfo> domainClass, EntityManager em) {
            super(domainClass, em);
        }


        /**
         * offset counts rows, not pages, and limit caps how many rows come back.
         */
        public List<ObjectInfo> find(Specification<ObjectInfo> specification, int offset, int limit, Sort sort) {
            // A "find" that does not execute the count query.
            logger.debug("Find objects without querying count.");
            TypedQuery<ObjectInfo> query = this.getQuery(specification, sort);
            query.setFirstResult(offset);
            query.setMaxResults(limit);
            return query.getResultList();
        }

        public String getQueryString(Specification<ObjectInfo> spec, Pageable pageable) {
            Query<ObjectInfo> query = this.getQuery(spec, pageable).unwrap(Query.class);
            // The case conversion runs before values are written in, so string values keep their
            // own casing.
            String queryString = camelToUnderscore(query.getQueryString());
            Set<Parameter<?>> parameters = query.getParameters();
            for(Parameter<?> param : parameters) {
                queryString = resolveParam(query, param, queryString);
            }
            logger.debug("The query string is {}", queryString);
            return queryString;
        }

        /**
         * Finds the first placeholder for param and replaces every identical occurrence of the
         * matched text with the value; with no match the text is returned unchanged. Example, p
         * bound to o'k: "x = :p and" becomes "x = 'o''k' and", the quote doubled and the space
         * kept.
         */
        private String resolveParam(Query<ObjectInfo> query, Parameter<?> param, String queryString) {
            Matcher matcher = Pattern.compile(String.format(PARAM_PATTERN + "|:%s$", param.getName(), param.getName()))
                    .matcher(queryString);
            if (matcher.find()) {
                String matchStr = matcher.group();
                // Unless the name ends the query, the pattern consumes the character after it, so
                // it is kept here and appended again below.
                boolean atEnd = matcher.end() == queryString.length()
                        && matchStr.length() == param.getName().length() + 1;
                String endingChar = atEnd ? "" : String.valueOf(matchStr.charAt(matchStr.length() - 1));
                Object value = query.getParameterValue(param);
                // Other values use their toString form without quotes, so 5 becomes 5 and a null
                // value becomes null.
                String replacement = value instanceof String
                        ? String.format("'%s'%s", ((String) value).replace("'", "''"), endingChar) :
                        String.format("%s%s", value, endingChar);
                logger.debug("Match string is {} and replacement is {}", matchStr, replacement);
                // At the end the text is cut at the match start and the value appended, replacing
                // only that last placeholder.
                queryString = atEnd ? queryString.substring(0, matcher.start()) + replacement
                        : queryString.replace(matchStr, replacement);
            }
            return queryString;
        }

        /**
         * Guava turns each upper-case letter into an underscore plus its lower-case form, so
         * lastModified becomes last_modified and ObjectInfo becomes _object_info, whose leading
         * underscore the replace removes.
         */
        private String camelToUnderscore(String queryString) {
            String result = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, queryString);
            return result.replace("_object_info", "object_info");
        }
    }



}
