/*
 * Looks up a ScenePose for each companion id through a replaceable provider.
 */
package com.rentaren.corecompanion.client.render;

import java.util.function.IntFunction;

public final class CompanionScenePoses {
   private static volatile IntFunction<ScenePose> provider = (id) -> {
      return null;
   };

   private CompanionScenePoses() {
   }

   /**
    * Passing null restores the default, which returns null, so poseFor callers must handle null.
    */
   public static void setProvider(IntFunction<ScenePose> newProvider) {
      provider = newProvider != null ? newProvider : (id) -> {
         return null;
      };
   }

   public static ScenePose poseFor(int companionId) {
      return provider.apply(companionId);
   }
}
