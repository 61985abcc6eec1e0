/*
 * Models a protection policy: name, id, status, groups, region, a replication map or an
 * erasure-coding scheme, consistency levels, and compression, encryption and search flags, with
 * nested enums for allowed values. createProtectionPolicy builds a PENDING policy defaulting to
 * HSFS protection, and normalizePolicy later reconciles it with its chosen scheme, clearing the
 * unused one on API calls and rewriting EC levels to suit the data-center count. The nested
 * ConsistencyLevel keeps string lists of levels per operation and, when built with an ECScheme,
 * rewrites metadata levels as they are set; ECScheme supplies the data-center list and replicated
 * flag those rewrites read.
 */
package com.vmware.voss.client.impl.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class CloudianBpPolicy
{
   public enum PolicyStatus
   {
      ACTIVE("ACTIVE"), PENDING("PENDING"),
      DISABLED("DISABLED"), FAILED("FAILED"),
      DELETED("DELETED") ;

      private String field;

      PolicyStatus(String f)
      {
         this.field = f;
      }

      public String getField()
      {
         return field;
      }

      /**
       * Matches the constant name ignoring case and returns null when nothing matches, null input
       * included: "active" gives ACTIVE, "gone" gives null, so callers must handle the null.
       */
      public static PolicyStatus getStatus(String value)
      {
         for (PolicyStatus status : PolicyStatus.values())
         {
            if (status.name().equalsIgnoreCase(value))
            {
               return status;
            }
         }
         return null;
      }
   }

   public enum ECType
   {
      DC("DC") ;

      private String field;

      ECType(String f)
      {
         this.field = f;
      }

      public String getField()
      {
         return field;
      }

      /**
       * Case-sensitive and null-safe through StringUtils.equals: "DC" is valid, while "dc" and
       * null are not.
       */
      public static boolean validType(String value)
      {
         for (ECType s : values())
         {
            if (StringUtils.equals(s.getField(), value))
            {
               return true;
            }
         }
         return false;
      }
   }

   public enum ECImplementation {JERASURE, ISAL}

   public enum ProtectionScheme
   {
      HSFS("HSFS"),
      EC("EC");

      private String field;

      ProtectionScheme(String f)
      {
         this.field = f;
      }

      public String getField()
      {
         return field;
      }

      /**
       * Same exact-match rule as ECType.validType: "EC" and "HSFS" pass, "ec" or null fail.
       */
      public static boolean validScheme(String value)
      {
         for (ProtectionScheme s : values())
         {
            if (StringUtils.equals(s.getField(), value))
            {
               return true;
            }
         }
         return false;
      }
   }

   /**
    * Levels for the metadata lists; replaceCL converts each entry with valueOf, so a stored string
    * outside these four, such as ALL, throws IllegalArgumentException there.
    */
   public enum HConsistencyLevel {LOCAL_QUORUM, QUORUM, ONE, EACH_QUORUM}
   public enum CompressionType
   {NONE, LZ4, ZLIB, SNAPPY}
   public enum EncryptionType
   {NONE, SSE, KEYSECURE}

   /**
    * Levels for the EC read and write lists; normalizedPolicyEC parses entries with valueOf, so
    * any other string throws IllegalArgumentException.
    */
   public enum ECConsistencyLevel
   {LOCAL_QUORUM, LOCAL_ALL, EACH_ALL, ALL, QUORUM, ANY_ALL, EACH_QUORUM}

   private String policyName;
   private String policyDescription;
   private String policyId;
   private Map<String, String> replicationScheme;
   private ECScheme ecScheme;
   private String defaultProtection;
   private Set<String> groups;
   private String region;
   private CloudianBpPolicy.ConsistencyLevel consistencyLevel;
   private CloudianBpPolicy.PolicyStatus status;
   private boolean systemDefault;
   private int sizeThreshold;
   private CloudianBpPolicy.CompressionType compressionType;
   private boolean encryptionEnabled;
   private CloudianBpPolicy.EncryptionType encryptionType;
   private boolean elasticsearchEnabled;

   /**
    * Leaves every field at its Java default, so status and defaultProtection must be set before
    * normalizePolicy, which reads both.
    */
   public CloudianBpPolicy()
   {
   }

   /**
    * ecScheme is assigned before the ConsistencyLevel is built from it, so that object's metadata
    * setters follow the same scheme; building it first would hand it null and switch those
    * rewrites off. The other assignments are the creation defaults: HSFS protection, no
    * compression, no encryption, not system default, threshold 0.
    */
   private CloudianBpPolicy(String pname, Map<String, String> rs, ECScheme ec)
   {
      this.policyName = pname;
      this.replicationScheme = rs;
      this.ecScheme = ec;
      this.defaultProtection = ProtectionScheme.HSFS.getField();
      this.consistencyLevel = new CloudianBpPolicy.ConsistencyLevel(ecScheme);
      this.systemDefault = false;
      this.compressionType = CompressionType.NONE;
      this.sizeThreshold = 0;
      this.encryptionEnabled = false;
      this.encryptionType = EncryptionType.NONE;
      this.elasticsearchEnabled = false;
   }

   /**
    * Adds an id and PENDING status to the private constructor's defaults; groups, region and
    * description stay null until set.
    */
   public static CloudianBpPolicy createProtectionPolicy(String pid, String pname, Map<String, String> rs,
         ECScheme ec)
   {
      CloudianBpPolicy bpp = new CloudianBpPolicy(pname, rs, ec);
      bpp.setPolicyId(pid);
      bpp.setStatus(PolicyStatus.PENDING);
      return bpp;
   }

   public void setPolicyId(String id)
   {
      this.policyId = id;
   }

   public void setPolicyName(String name)
   {
      this.policyName = name;
   }

   public void setStatus(CloudianBpPolicy.PolicyStatus s)
   {
      this.status = s;
   }

   public void setGroups(Set<String> grp)
   {
      this.groups = grp;
   }

   public void setRegion(String reg)
   {
      this.region = reg;
   }

   public void setReplicationScheme(Map<String, String> rs)
   {
      this.replicationScheme = rs;
   }

   public void setECScheme(ECScheme ec)
   {
      this.ecScheme = ec;
   }

   public void setDefaultProtectionScheme(String ps)
   {
      this.defaultProtection = ps;
   }

   public void setConsistencyLevel(CloudianBpPolicy.ConsistencyLevel cl)
   {
      this.consistencyLevel = cl;
   }

   public void setPolicyDescription(String d)
   {
      this.policyDescription = d;
   }

   public void setSystemDefault(boolean d)
   {
      this.systemDefault = d;
   }

   /**
    * Never returns null: a missing set becomes a fresh empty HashSet that is not stored, so adding
    * to it does not change the policy.
    */
   public Set<String> getGroups()
   {
      return groups != null ? groups : new HashSet<String>();
   }

   public String getRegion()
   {
      return region != null ? region : "";
   }

   public String getPolicyName()
   {
      return this.policyName;
   }

   public String getPolicyId()
   {
      return this.policyId;
   }

   public Map<String, String> getReplicationScheme()
   {
      return this.replicationScheme;
   }

   public ECScheme getECScheme()
   {
      return this.ecScheme;
   }

   public String getDefaultProtectionScheme()
   {
      return this.defaultProtection;
   }

   public CloudianBpPolicy.ConsistencyLevel getConsistencyLevel()
   {
      return this.consistencyLevel;
   }

   public PolicyStatus getStatus()
   {
      return this.status;
   }

   public String getPolicyDescription()
   {
      return this.policyDescription;
   }

   public boolean getSystemDefault()
   {
      return this.systemDefault;
   }

   public int getSizeThreshold()
   {
      return sizeThreshold;
   }

   public void setSizeThreshold(int st)
   {
      this.sizeThreshold = st;
   }

   public CompressionType getCompressionType()
   {
      return compressionType;
   }

   public void setCompressionType(CompressionType ct)
   {
      this.compressionType = ct;
   }

   public void setEncryptionEnabled(boolean val)
   {
      this.encryptionEnabled = val;
   }

   public boolean getEncryptionEnabled()
   {
      return encryptionEnabled;
   }

   public EncryptionType getEncryptionType()
   {
      return encryptionType;
   }

   public void setEncryptionType(EncryptionType encryptionType)
   {
      this.encryptionType = encryptionType;
   }

   public void setElasticsearchEnabled(boolean val)
   {
      this.elasticsearchEnabled = val;
   }

   public boolean getElasticsearchEnabled()
   {
      return elasticsearchEnabled;
   }

   /**
    * Folds the flag and type into one value: disabled gives NONE whatever the type; enabled with
    * KEYSECURE gives KEYSECURE; enabled with any other type, NONE or null included, gives SSE.
    */
   public EncryptionType convertEncryption()
   {
      EncryptionType ret = EncryptionType.NONE;
      if (this.encryptionEnabled)
      {
         if (this.encryptionType == EncryptionType.KEYSECURE)
         {
            ret = EncryptionType.KEYSECURE;
         }
         else
         {
            ret = EncryptionType.SSE;
         }
      }
      return ret;
   }

   /**
    * Reconciles the policy with its default protection scheme; apiCall decides whether the unused
    * scheme is cleared and whether metadata and EC read levels are rebuilt. For EC,
    * consistencyLevel and ecScheme must be non-null.
    */
   public void normalizePolicy(boolean apiCall)
   {
      // Any status other than ACTIVE drops the system-default flag, so only an active policy can
      // stay the default.
      if (!this.status.getField().equals(PolicyStatus.ACTIVE.getField()))
      {
         this.systemDefault = false;
      }
      if (this.defaultProtection.equals(ProtectionScheme.EC.getField()))
      {
         if (apiCall)
         {
            // On API calls an EC policy keeps no replication map, leaving only the EC scheme.
            this.replicationScheme = null;
         }
         // Works on a copy so the list held by consistencyLevel is not changed in place before
         // setWriteEC swaps the rewritten list in.
         List<String> clListW = new ArrayList(this.consistencyLevel.getWriteEC());
         normalizedPolicyEC(clListW);
         this.consistencyLevel.setWriteEC(clListW);
         if (apiCall)
         {
            // Stores the same list object as writeEC through the setter that skips the metadata
            // rewrite, so metadata writes mirror EC writes and an in-place change to one list
            // shows in the other.
            this.consistencyLevel.setMetadataWwithWrite(clListW);
            // Metadata read levels are copied, rewritten with EC rules and stored as readEC;
            // metadataR itself is left as it was, and each of its entries must be an
            // ECConsistencyLevel name.
            List<String> clListR = new ArrayList(this.consistencyLevel.getMetadataR());
            normalizedPolicyEC(clListR);
            this.consistencyLevel.setECReadwithMetadatR(clListR);
         }
      }
      else
      {
         if (apiCall)
         {
            // Non-EC policies drop the EC scheme on API calls, mirroring the replication map
            // cleared in the EC branch.
            this.ecScheme = null;
         }
      }
   }

   /**
    * Rewrites each level in place for the data-center count d. With one data center LOCAL_ALL
    * becomes ALL and LOCAL_QUORUM becomes QUORUM; with a replicated scheme over several, EACH_ALL
    * becomes ALL while LOCAL_ALL and ANY_ALL become EACH_QUORUM; otherwise entries stay. Example:
    * replicated over three data centers, ["LOCAL_QUORUM", "EACH_ALL"] becomes ["LOCAL_QUORUM",
    * "ALL"].
    */
   private void normalizedPolicyEC(List<String> clList)
   {
      // getDC turns a null list into an empty one, so d is 0 there and no entry is rewritten;
      // ecScheme itself must not be null.
      int d = this.ecScheme.getDC().size();
      for (int i = 0; i < clList.size(); i++)
      {
         // The level is parsed once per entry before both checks, so an entry is rewritten at most
         // once; entries left alone keep their original spacing because only the parsed copy is
         // trimmed.
         ECConsistencyLevel cl = ECConsistencyLevel.valueOf(clList.get(i).trim());
         if (d == 1)
         {
            if (cl == ECConsistencyLevel.LOCAL_ALL)
            {
               clList.set(i, ECConsistencyLevel.ALL.toString());
            }
            if (cl == ECConsistencyLevel.LOCAL_QUORUM)
            {
               clList.set(i, ECConsistencyLevel.QUORUM.toString());
            }
         }
         if (this.ecScheme.isReplicated() && d > 1)
         {
            if (cl == ECConsistencyLevel.EACH_ALL)
            {
               clList.set(i, ECConsistencyLevel.ALL.toString());
            }
            if (cl == ECConsistencyLevel.LOCAL_ALL)
            {
               clList.set(i, ECConsistencyLevel.EACH_QUORUM.toString());
            }
            if (cl == ECConsistencyLevel.ANY_ALL)
            {
               clList.set(i, ECConsistencyLevel.EACH_QUORUM.toString());
            }
         }
      }
   }

   /**
    * Holds consistency level names as string lists for reads and writes, new writes, metadata
    * reads and writes, and EC reads and writes. When ecs is set, setMetadataR and setMetadataW
    * adjust the given list to the data-center layout; the other setters store lists as given.
    */
   public static class ConsistencyLevel
   {
      private List<String> read;
      private List<String> write;
      private List<String> writeNew;
      private List<String> metadataR;
      private List<String> metadataW;
      private List<String> readEC;
      private List<String> writeEC;
      public static final String DEFAULT_CL = "QUORUM";
      public static final String DEFAULT_EC_READ_CL = "QUORUM";
      public static final String DEFAULT_EC_WRITE_CL = "QUORUM";

      /**
       * Null unless the ECScheme constructor is used; that null is what turns off the metadata
       * rewrites.
       */
      private ECScheme ecs;

      public ConsistencyLevel()
      {
         this.read = new ArrayList();
         this.read.add(DEFAULT_CL);
         this.write = new ArrayList();
         this.write.add(DEFAULT_CL);

         initMisc();
         initEC();
      }

      /**
       * ecs is assigned after the defaults are filled, so the QUORUM defaults are not rewritten;
       * only later setMetadataR and setMetadataW calls apply the scheme.
       */
      public ConsistencyLevel(ECScheme ecs)
      {
         this.read = new ArrayList();
         this.read.add(DEFAULT_CL);
         this.write = new ArrayList();
         this.write.add(DEFAULT_CL);

         initMisc();
         initEC();
         this.ecs = ecs;
      }

      /**
       * Read and write lists are stored as passed; new-write, metadata and EC lists get the QUORUM
       * default.
       */
      public ConsistencyLevel(List<String> r, List<String> w)
      {
         this.read = r;
         this.write = w;

         initMisc();
         initEC();
      }

      /**
       * All five non-EC lists are stored as passed and only the EC lists are defaulted; ecs stays
       * null.
       */
      public ConsistencyLevel(List<String> r, List<String> w,
         List<String> wn, List<String> mdr, List<String> mdw)
      {
         this.read = r;
         this.write = w;

         this.writeNew = wn;
         this.metadataR = mdr;
         this.metadataW = mdw;

         initEC();
      }

      private void initMisc()
      {
         this.writeNew = new ArrayList();
         this.writeNew.add(DEFAULT_CL);

         this.metadataR = new ArrayList();
         this.metadataR.add(DEFAULT_CL);

         this.metadataW = new ArrayList();
         this.metadataW.add(DEFAULT_CL);
      }


      private void initEC()
      {
         this.readEC = new ArrayList();
         this.readEC.add(DEFAULT_EC_READ_CL);

         this.writeEC = new ArrayList();
         this.writeEC.add(DEFAULT_EC_WRITE_CL);
      }

      public void setRead(List<String> r)
      {
         this.read = r;
      }

      public void setWrite(List<String> w)
      {
         this.write = w;
      }

      public void setWriteNew(List<String> wn)
      {
         this.writeNew = wn;
      }

      /**
       * With ecs set, rewrites the list by layout. Zero or one data center: ONE dropped, QUORUM
       * ensured. Several, not replicated: LOCAL_QUORUM and ONE dropped, QUORUM ensured. Several,
       * replicated: QUORUM and ONE dropped, then LOCAL_QUORUM and QUORUM ensured, so ["ONE"]
       * becomes ["LOCAL_QUORUM", "QUORUM"]. md must be non-null when ecs is set.
       */
      public void setMetadataR(List<String> md)
      {
         this.metadataR = md;
         if (ecs != null)
         {
            if (ecs.getDC().isEmpty() || ecs.getDC().size() == 1)
            {
               ArrayList<HConsistencyLevel> existingCLlist = new ArrayList();
               existingCLlist.add(HConsistencyLevel.ONE);
               ArrayList<HConsistencyLevel> newCLlist = new ArrayList();
               newCLlist.add(HConsistencyLevel.QUORUM);
               this.metadataR = replaceCL(this.metadataR, existingCLlist, newCLlist);
            }
            else if (!ecs.isReplicated()  && ecs.getDC().size() > 1)
            {
               ArrayList<HConsistencyLevel> existingCLlist = new ArrayList();
               existingCLlist.add(HConsistencyLevel.LOCAL_QUORUM);
               existingCLlist.add(HConsistencyLevel.ONE);
               ArrayList<HConsistencyLevel> newCLlist = new ArrayList();
               newCLlist.add(HConsistencyLevel.QUORUM);
               this.metadataR = replaceCL(this.metadataR, existingCLlist, newCLlist);
            }
            else
            {
               ArrayList<HConsistencyLevel> existingCLlist = new ArrayList();
               existingCLlist.add(HConsistencyLevel.QUORUM);
               existingCLlist.add(HConsistencyLevel.ONE);
               ArrayList<HConsistencyLevel> newCLlist = new ArrayList();
               newCLlist.add(HConsistencyLevel.LOCAL_QUORUM);
               newCLlist.add(HConsistencyLevel.QUORUM);
               this.metadataR = replaceCL(this.metadataR, existingCLlist, newCLlist);
            }
         }
      }

      /**
       * Stores the list without the layout rewrite that setMetadataW applies; normalizePolicy uses
       * it to copy EC write levels into metadata writes.
       */
      public void setMetadataWwithWrite(List<String> md)
      {
         this.metadataW = md;
      }

      /**
       * Sets readEC, not metadata; normalizePolicy passes it the rewritten metadata read levels.
       */
      public void setECReadwithMetadatR(List<String> md)
      {
         this.readEC = md;
      }

      /**
       * Write-side twin of setMetadataR with its own rules. Zero or one data center: ONE dropped,
       * QUORUM ensured. Several, not replicated: EACH_QUORUM and LOCAL_QUORUM dropped, QUORUM
       * ensured, so ["EACH_QUORUM"] becomes ["QUORUM"]. Several, replicated: QUORUM dropped, then
       * LOCAL_QUORUM and QUORUM ensured.
       */
      public void setMetadataW(List<String> md)
      {
         this.metadataW = md;
         if (ecs != null)
         {
            if (ecs.getDC().isEmpty() || ecs.getDC().size() == 1)
            {
               ArrayList<HConsistencyLevel> existingCLlist = new ArrayList();
               existingCLlist.add(HConsistencyLevel.ONE);
               ArrayList<HConsistencyLevel> newCLlist = new ArrayList();
               newCLlist.add(HConsistencyLevel.QUORUM);
               this.metadataW = replaceCL(this.metadataW, existingCLlist, newCLlist);
            }
            else if (!ecs.isReplicated()  && ecs.getDC().size() > 1)
            {
               ArrayList<HConsistencyLevel> existingCLlist = new ArrayList();
               existingCLlist.add(HConsistencyLevel.EACH_QUORUM);
               existingCLlist.add(HConsistencyLevel.LOCAL_QUORUM);
               ArrayList<HConsistencyLevel> newCLlist = new ArrayList();
               newCLlist.add(HConsistencyLevel.QUORUM);
               this.metadataW = replaceCL(this.metadataW, existingCLlist, newCLlist);
            }
            else
            {
               ArrayList<HConsistencyLevel> existingCLlist = new ArrayList();
               existingCLlist.add(HConsistencyLevel.QUORUM);
               ArrayList<HConsistencyLevel> newCLlist = new ArrayList();
               newCLlist.add(HConsistencyLevel.LOCAL_QUORUM);
               newCLlist.add(HConsistencyLevel.QUORUM);
               this.metadataW = replaceCL(this.metadataW, existingCLlist, newCLlist);
            }
         }
      }

      // drops the levels in existingCLlist and makes sure every level in newCLlist is present
      private List<String> replaceCL(List<String> cllist,
            ArrayList<HConsistencyLevel> existingCLlist, ArrayList<HConsistencyLevel> newCLlist)
      {
         // Removes from a copy while looping over the original, so the loop avoids
         // ConcurrentModificationException and the caller's list is not modified.
         List<String> result = new ArrayList<>(cllist);
         // Additions run inside the loop, so an empty input gives an empty result with no new
         // levels; for any non-empty input every new level ends up present, since a level both
         // dropped and required, like QUORUM in the replicated case, is re-added right after its
         // removal.
         for (String cls : cllist)
         {
            HConsistencyLevel cl = HConsistencyLevel.valueOf(cls.trim());
            if (existingCLlist.contains(cl))
            {
               // Removes only the first entry equal to the untrimmed string; a repeated entry is
               // dropped on its own later step.
               result.remove(cls);
            }
            for (HConsistencyLevel newcl : newCLlist)
            {
               if (!result.contains(newcl.toString()))
               {
                  result.add(newcl.toString());
               }
            }
         }
         return result;
      }

      public void setReadEC(List<String> ec)
      {
         this.readEC = ec;
      }

      public void setWriteEC(List<String> ec)
      {
         this.writeEC = ec;
      }

      public List<String> getRead()
      {
         return this.read;
      }

      public List<String> getWrite()
      {
         return this.write;
      }

      public List<String> getWriteNew()
      {
         return this.writeNew;
      }

      public List<String> getMetadataR()
      {
         return this.metadataR;
      }

      public List<String> getMetadataW()
      {
         return this.metadataW;
      }

      public List<String> getReadEC()
      {
         return this.readEC;
      }

      public List<String> getWriteEC()
      {
         return this.writeEC;
      }

   }

   /**
    * Describes the erasure-coding layout: k and m counts, an l value, data-center list, type,
    * implementation and a replicated flag. Its data-center count and replicated flag drive the
    * consistency rewrites in the enclosing classes.
    */
   public static class ECScheme
   {
      private List<String> dataCenter;
      private ECType type;
      private ECImplementation implementation;
      private int k;
      private int m;
      private int l;
      private boolean replicated;

      /**
       * Defaults are k=2, m=1, l=0, type DC and replicated true; dataCenter and implementation
       * stay null.
       */
      public ECScheme()
      {
         this.k = 2;
         this.m = 1;
         this.l = 0;
         this.type = ECType.DC;
         this.replicated = true;
      }

      /**
       * Delegates with replicated false, so this default differs from the no-arg constructor's
       * true.
       */
      public ECScheme(int ecK, int ecM, List<String> dc)
      {
         this(ecK, ecM, dc, false);
      }

      /**
       * l stays 0 and implementation null; type is always DC here.
       */
      public ECScheme(int k, int m, List<String> dataCenter, boolean replicated)
      {
         this.k = k;
         this.m = m;
         this.dataCenter = dataCenter;
         this.replicated = replicated;
         this.type = ECType.DC;
      }

      public void setK(int ecK)
      {
         this.k = ecK;
      }

      public void setM(int ecM)
      {
         this.m = ecM;
      }

      public void setL(int ecL)
      {
         this.l = ecL;
      }

      public void setDC(List<String> dc)
      {
         this.dataCenter = dc;
      }

      public void setType(ECType t)
      {
         this.type = t;
      }

      public void setImplementation(ECImplementation impl)
      {
         this.implementation = impl;
      }

      public void setReplicated(boolean ecReplicated)
      {
         this.replicated = ecReplicated;
      }

      public int getK()
      {
         return this.k;
      }

      public int getM()
      {
         return this.m;
      }

      public int getL()
      {
         return this.l;
      }

      /**
       * A null list comes back as a new empty list that is not stored, so adding to it does not
       * change the scheme; callers then see zero data centers, which setMetadataR and setMetadataW
       * treat like a single one.
       */
      public List<String> getDC()
      {
         return dataCenter != null ? dataCenter : new ArrayList();
      }

      public ECType getType()
      {
         return this.type;
      }

      public ECImplementation getImplementation()
      {
         return this.implementation;
      }

      public boolean isReplicated()
      {
         return replicated;
      }
   }
}
