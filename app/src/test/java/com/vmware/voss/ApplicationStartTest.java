/*
 * Starts the shared program through TestProgram and checks that it runs on the CLOUDIAN platform
 * against a database holding the count_estimate function, and that the program's role annotations
 * refuse callers without a matching role. signIn puts a TenantUser with a single role authority
 * into the security context before each guarded call, and signOut clears it after every test so no
 * role carries over into the next test.
 */
package com.vmware.voss;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.voss.annotation.PreAuthAnyAdmin;
import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.model.TenantUser;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The program starts as Application.main joins it (see TestProgram) against PostgreSQL.
 */
class ApplicationStartTest {

   /** A bean guarded by the role annotations, in the program's own method security. */
   public static class Guarded {
      /**
       * Only PROVIDER_ADMIN passes, per the assertions below.
       */
      @PreAuthProviderAdmin
      public void providerOnly() {
      }

      /**
       * TENANT_ADMIN and PROVIDER_ADMIN pass; TENANT_USER is refused.
       */
      @PreAuthAnyAdmin
      public void anyAdmin() {
      }

      /**
       * TENANT_USER passes and PROVIDER_ADMIN is refused; the test never calls it as TENANT_ADMIN.
       */
      @PreAuthTenantUser
      public void tenantUsers() {
      }
   }

   @AfterEach
   void signOut() {
      // The context is held per thread; clearing it keeps one test's sign-in from reaching the
      // next.
      SecurityContextHolder.clearContext();
   }

   @Test
   void startsOnTheConfiguredPlatformWithItsSchema() {
      assertEquals(PlatformType.CLOUDIAN, TestProgram.bean(AppEnv.class).activePlatform());
      // count_estimate must exist in the database, and for the one-row query the test expects 1.
      assertEquals(1L, TestProgram.bean(JdbcTemplate.class)
            .queryForObject("SELECT count_estimate('SELECT 1')", Long.class));
   }

   @Test
   void roleAnnotationsRefuseAWrongRole() {
      // createBean runs Guarded through the context's bean factory so method security applies to
      // it; an object made with new would skip the checks.
      Guarded guarded = TestProgram.context().getAutowireCapableBeanFactory().createBean(Guarded.class);

      signIn(TenantUser.Role.TENANT_USER);
      assertDoesNotThrow(guarded::tenantUsers);
      assertThrows(AccessDeniedException.class, guarded::anyAdmin);
      assertThrows(AccessDeniedException.class, guarded::providerOnly);

      signIn(TenantUser.Role.TENANT_ADMIN);
      assertDoesNotThrow(guarded::anyAdmin);
      assertThrows(AccessDeniedException.class, guarded::providerOnly);

      signIn(TenantUser.Role.PROVIDER_ADMIN);
      assertDoesNotThrow(guarded::providerOnly);
      // A provider admin is refused the tenant-user method, so the higher role does not include
      // this one.
      assertThrows(AccessDeniedException.class, guarded::tenantUsers);
   }

   private static void signIn(TenantUser.Role role) {
      // The user has an empty password and no authorities of its own; the role is set on it, and
      // the token carries role.getName() as its only authority.
      TenantUser user = new TenantUser("user", "", Collections.emptyList());
      user.setRole(role);
      SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null,
            Collections.singleton(new SimpleGrantedAuthority(role.getName()))));
   }
}
