/*
 * Builds an S3-style access policy for a user and renders it as JSON. build assembles four
 * statements in a fixed order: a Deny on creating and deleting buckets, an Allow to list all
 * buckets, an Allow for location and listing on the chosen buckets, and an Allow for every S3
 * action on their objects. The constructor's bucket list sets the resources of the last two
 * statements, and a null or empty list means all buckets. stringify calls build and serialises the
 * result through the shared Jackson mapper.
 */
package com.vmware.voss.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.error.OssException;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.model.internal.UserPolicy;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;

public class UserPolicyBuilder
{
   public static final String NULL_VALUE_PRINCIPAL = null;

   private static final String SID_DENY_BUCKET_PERMISSION = "denyBucketCreateDelete";
   private static final String SID_BUCKET_LIST_PERMISSION = "permissionsOnBucketList";
   private static final String SID_BUCKET_PERMISSION = "permissionsOnBucket";
   private static final String SID_OBJECTS_PERMISSION = "permissionsOnObjectsInBucket";

   private static final String ALLOW_EFFECT = "Allow";
   private static final String DENY_EFFECT = "Deny";

   private static final String GET_BUCKET_LOCATION_ACTION = "s3:GetBucketLocation";
   private static final String LIST_BUCKET_ACTION = "s3:ListBucket";
   private static final String LIST_ALL_MY_BUCKETS = "s3:ListAllMyBuckets";
   private static final String CREATE_BUCKET_ACTION = "s3:CreateBucket";
   private static final String DELETE_BUCKET_ACTION = "s3:DeleteBucket";

   private static final String OBJECTS_URN_SUFFIX = "/*";
   private static final String S3_ALL = "s3:*";
   private static final String BUCKET_URN_PREFIX = "arn:aws:s3:::";
   private static final String ALL = "*";
   private static final String ALL_OBJECTS = BUCKET_URN_PREFIX + ALL + OBJECTS_URN_SUFFIX;
   private static final String ALL_BUCKETS = BUCKET_URN_PREFIX + ALL;

   /**
    * One mapper, taken from the factory when the class loads, is shared by all instances.
    */
   private static ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper();
   /**
    * The list is held by reference, so each build reads whatever the list contains at that moment.
    */
   private List<String> buckets;
   private Boolean nonPrincipal;

   public UserPolicyBuilder( List<String> buckets, boolean nonPrincipal )
   {
      this.buckets = buckets;
      this.nonPrincipal = nonPrincipal;
   }

   public UserPolicy build()
   {
      UserPolicy policy = new UserPolicy();
      // The Deny on resource * blocks creating or deleting any bucket, because in S3 policy
      // evaluation an explicit Deny wins over any Allow.
      UserPolicy.Statement denyPermission = new UserPolicy.Statement( nonPrincipal );
      denyPermission.setSid( SID_DENY_BUCKET_PERMISSION );
      denyPermission.setEffect( DENY_EFFECT );
      denyPermission.getAction().add( CREATE_BUCKET_ACTION );
      denyPermission.getAction().add( DELETE_BUCKET_ACTION );
      denyPermission.getResource().add( ALL );
      policy.getStatement().add( denyPermission );

      UserPolicy.Statement allBucketsPermission = new UserPolicy.Statement( nonPrincipal );
      allBucketsPermission.setSid( SID_BUCKET_LIST_PERMISSION );
      allBucketsPermission.setEffect( ALLOW_EFFECT );
      allBucketsPermission.getAction().add( LIST_ALL_MY_BUCKETS );
      allBucketsPermission.getResource().add( ALL_BUCKETS );
      policy.getStatement().add( allBucketsPermission );

      UserPolicy.Statement bucketPermission = new UserPolicy.Statement( nonPrincipal );
      bucketPermission.setSid( SID_BUCKET_PERMISSION );
      bucketPermission.setEffect( ALLOW_EFFECT );
      bucketPermission.getAction().add( GET_BUCKET_LOCATION_ACTION );
      bucketPermission.getAction().add( LIST_BUCKET_ACTION );
      // Bucket ARNs: for example, ["logs"] gives arn:aws:s3:::logs, the resource that ListBucket
      // and GetBucketLocation act on.
      bucketPermission.getResource().addAll( getBucketResources() );
      policy.getStatement().add( bucketPermission );

      UserPolicy.Statement objectsPermission = new UserPolicy.Statement( nonPrincipal );
      objectsPermission.setSid( SID_OBJECTS_PERMISSION );
      objectsPermission.setEffect( ALLOW_EFFECT );
      objectsPermission.getAction().add( S3_ALL );
      objectsPermission.getResource().addAll( getObjectResources() );
      policy.getStatement().add( objectsPermission );

      return policy;
   }

   /**
    * Null and empty are treated alike and mean no bucket restriction, which selects the wildcard
    * resource.
    */
   private boolean wildcard( List<String> buckets )
   {
      return buckets == null || buckets.isEmpty();
   }

   private List<String> getObjectResources()
   {
      return wildcard( buckets )
         ? Collections.singletonList( ALL_OBJECTS )
         : buckets.stream().map( s -> BUCKET_URN_PREFIX + s + OBJECTS_URN_SUFFIX ).collect( Collectors.toList() );
   }

   private List<String> getBucketResources()
   {
      return wildcard( buckets )
         ? Collections.singletonList( ALL_BUCKETS )
         : buckets.stream().map( s -> BUCKET_URN_PREFIX + s ).collect( Collectors.toList() );
   }

   /**
    * Builds a new policy on every call and returns it as pretty-printed JSON. A serialisation
    * IOException is rethrown as an OssException with status 500, the code ERROR_BUILD_USER_POLICY
    * and an empty argument array.
    */
   public String stringify()
   {
      UserPolicy policy = build();
      try
      {
         return mapper.writerWithDefaultPrettyPrinter().writeValueAsString( policy );
      }
      catch( IOException e )
      {
         throw new OssException( e, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR_BUILD_USER_POLICY",
            new Object[] {} );
      }
   }
}
