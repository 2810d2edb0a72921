// Stand-in for Minecraft's ActionResult (intermediary class_1269): how an interaction went.
package net.minecraft;

public interface class_1269 {
    class_1269 field_52422 = new Result("SUCCESS", true);
    class_1269 field_5812 = new Result("CONSUME", true);
    class_1269 field_5811 = new Result("PASS", false);
    class_1269 field_5814 = new Result("FAIL", false);

    boolean method_23665();

    /**
     * One record serves every result, unlike the game's Success, Fail and Pass records.
     */
    record Result(String name, boolean accepted) implements class_1269 {
        @Override
        public boolean method_23665() {
            return accepted;
        }
    }
}
