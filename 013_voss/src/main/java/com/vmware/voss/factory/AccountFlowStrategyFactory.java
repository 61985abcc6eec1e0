/*
 * Resolves an AccountFlow value to the Spring strategy bean that handles it, looking the bean up
 * by class in the ApplicationContext that Spring injects through setApplicationContext. The
 * context must be set before strategyMapper is called. A null flow, or any flow without a case,
 * raises ForbiddenException with the ACCOUNT_FLOW_NOT_FOUND code.
 */
package com.vmware.voss.factory;

import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.model.AccountFlow;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class AccountFlowStrategyFactory implements ApplicationContextAware {
   private static final String ACCOUNT_FLOW_NOT_FOUND = "ACCOUNT_FLOW_NOT_FOUND";

   private ApplicationContext ac;

   public BasicAccountFlowStrategy strategyMapper(AccountFlow accountFlow) {
      if (accountFlow == null) {
         // An empty argument is passed because a null flow has no name to report.
         throw new ForbiddenException(ACCOUNT_FLOW_NOT_FOUND, "");
      }
      switch (accountFlow) {
         case REUSE:
            return ac.getBean(ReuseAccountStrategy.class);
         case INVITE:
            return ac.getBean(InviteAccountStrategy.class);
         case CREATE:
            return ac.getBean(CreateAccountStrategy.class);
         case SHARE:
            return ac.getBean(ShareAccountStrategy.class);
         // This is reached by any enum constant not listed above, and the constant's name is
         // passed as the message argument.
         default:
            throw new ForbiddenException(ACCOUNT_FLOW_NOT_FOUND, accountFlow.name());
      }
   }

   @Override
   public void setApplicationContext(ApplicationContext ac) throws BeansException {
      this.ac = ac;
   }
}
