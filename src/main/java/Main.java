/*
 * Entry point: prints the version, then either runs the job given by the first argument or, with
 * no arguments, shows help through UserHelper. Before the job executes, every argument is scanned
 * for flags and execution variables, which are stored in ASTRConsts and Holders.
 */
import Core.JobExecutor;

import Utils.ASTRConsts;
import Utils.Holders;
import Utils.UserHelper;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class Main {

    public static void main(String[] args) throws Exception {
        
        String version = "3.33.0";
        ASTRConsts.VERSION = version;
        System.out.println("Version: " + version + "\r\n");    
        
        if(args.length > 0){
            JobExecutor myTest = new JobExecutor(args[0]);
            // The flags are stored after the JobExecutor is built but before execute() runs the
            // job.
            setFlagsAndVarsAccordingToArguments(args);
            myTest.execute();
        }
        else{
            showHelpDetails();
        }
    }

    private static void showHelpDetails() throws FileNotFoundException, UnsupportedEncodingException {

        UserHelper userHelper = new UserHelper();
        userHelper.start();

    }


    private static void setFlagsAndVarsAccordingToArguments(String[] args) {

        for (int i = 0; i < args.length; i++) {
            // Flags match case-insensitively, so -NARRATE also works; args[0] is scanned too.
            switch(args[i].toLowerCase()){
                case "-narrate":
                    ASTRConsts.NARRATE = true;
                    break;
                case "-applitoolslogs":
                    ASTRConsts.APPLITOOLS_LOGS = true;
                    break;
            }

            // Case-sensitive and needs a comma between key and value. Example: -var[env,qa] stores
            // env=qa, and text after a second comma is dropped.
            if(args[i].startsWith("-var[") && args[i].endsWith("]")){
                String[] values = args[i].substring(("-var[").length(), args[i].length() - "]".length()).split(",");
                Holders.getExecutionVariablesHolderInstance().addVariable(values[0], values[1]);
            }
        }
    }
}
