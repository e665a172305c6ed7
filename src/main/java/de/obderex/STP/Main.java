/*
 * Runs an interactive read-eval-print loop on the console. A single line, or the lines between a
 * "{" line and a "}" line, is wrapped in a block that first evaluates the parsed stdlib.stp and
 * then the user code, in a fresh Context each time. An ExitRequest thrown by a script ends only
 * that evaluation, not the loop.
 */
package de.obderex.STP;

public class Main {
  public static void main(String[] args) {
    Context.registerDefaultPrimitives();
    Context.scriptsPath = "";
    Context.onlinePath = "";


    String code = "";
    boolean multilinemode = false;
    while (true) {
      String input = System.console().readLine("> ");

      // In multiline mode code keeps growing instead of being replaced by the current line.
      if (!multilinemode) {
        code = input;
      }

      if (input == null || "exit".equals(input)) {
        return;
      } else if ("{".equals(input)) {
        multilinemode = true;
      } else if ("}".equals(input)) {
        multilinemode = false;
        Context context = new Context().setVersionProperty(1L);
        try {
        // code still begins with the "{" line and lacks the "}" line, so the extra brace closes
        // it: lines a and b give {?(parse ...) {\na\nb}}.
        System.out.println("= " + Expression.from("{?(parse (io-read-string \"stdlib.stp\")) " + code + "}}").evaluate(context));
        } catch (ExitRequest request) {
          System.out.println("Script exited");
        }
        code = "";
      } else if ("help".equals(input)) {
        System.out.println("= help: Displays a list of commands\n= exit: Exits the program");
      } else if (!multilinemode) {
        Context context = new Context().setVersionProperty(1L);
        try {
        System.out.println("= " + Expression.from("{?(parse (io-read-string \"stdlib.stp\")) " + code + "}").evaluate(context));
        } catch (ExitRequest request) {
          System.out.println("Script exited");
        }
        code = "";
      } else {
        code += "\n" + input;
      }
    }
  }
}
