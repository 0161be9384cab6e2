/*
 * Parses the command line with GNU getopt, then loads properties and runs prisavex.Process. Job
 * flags, output format, layer name, input path and output writer go straight into static prisavex
 * fields while parsing. Depth and x-inversion wait in nullable locals and are copied over only
 * after loadProperties. Help and an unsupported layer return from main before anything is
 * processed. A writer opened with -o is closed at the end.
 */
package prisavex;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;

/**
 * Parses the command line into the static settings of prisavex, loads properties and runs the
 * conversion.
 */
public class Main {

    /**
     * Prints to stdout with prisavex.Version in place of %s; it does not exit, so callers return
     * on their own afterwards.
     */
    public static void DumpUsageInfo() {
        System.out.format("    prisavex  Copyright (C) 2011, Alex Example\n"
                + "    This program comes with ABSOLUTELY NO WARRANTY;\n"
                + "    This is free software, and you are welcome to redistribute it\n"
                + "    under certain conditions; \n"
                + "    usage: prisavex [options] input_freepcbfile.fpc\n"
                + "    options:\n" 
                + "          (h)elp      shows this text\n"                
                + "          (f)ormat f  specify output format. f can be gcode or hpgl(default).\n" 
                + "          (l)ayer l   specify a copper layer to be processed. l can be top, or bottom(default).\n" 
                + "          (o)utput fn specify filename to store generated output. If not specified, stdout is used\n"
                + "          (d)raw      do drawing operation - designed for HPGL output\n"
                + "          (m)ill      do milling operation, net countours are evaluated using gpc library\n"
                + "          d(r)ill     do drilling operation, implemented only for g-code output\n"
                + "          c(u)t       do cutting operation\n"
                + "          d(e)pth d   specify depth for mill, drill or cut operation. d is depth in mm (i.e -e 0.25)\n"
                + "          (x)invert   invert x axis\n"                
                + "          (c)onfig    config file path - default: ./prisavex.conf\n"
                + "\nversion: %s, $Id: Main.java 486 2014-03-15 20:44:36Z  $", prisavex.Version);
        
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

         
        
        // currenly supported flags
        
        // Null means the option was not given, so the matching prisavex value is left untouched.
        Boolean INVERT_X_AXIS = null;
        Double Z_MILL_DEPTH_IN_MM = null;
        Double Z_DRILL_DEPTH_IN_MM = null;
        
        // Each long name maps to the same char code as its short option, so the switch handles
        // both forms; format and layer exist only as short options.
        LongOpt[] longopts = new LongOpt[] { 
             new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h')
            ,new LongOpt("output", LongOpt.REQUIRED_ARGUMENT, null, 'o')
            ,new LongOpt("draw", LongOpt.NO_ARGUMENT, null, 'd')
            ,new LongOpt("mill", LongOpt.NO_ARGUMENT, null, 'm')
            ,new LongOpt("drill", LongOpt.NO_ARGUMENT, null, 'r')
            ,new LongOpt("cut", LongOpt.NO_ARGUMENT, null, 'u')
            ,new LongOpt("xinvert", LongOpt.NO_ARGUMENT, null, 'x')
            ,new LongOpt("depth", LongOpt.REQUIRED_ARGUMENT, null, 'e')
            ,new LongOpt("config", LongOpt.REQUIRED_ARGUMENT, null, 'c')
        };

        // The leading '-' makes getopt return 1 for each non-option argument in order, and the ':'
        // after it makes a missing option argument return ':' instead of '?'. Letters followed by
        // ':' take an argument. The letters 'i' and 'n' are accepted but have no case, so they
        // reach the default branch.
        Getopt g = new Getopt("prisavex", args, "-:ho:f:l:udimrnxe:c:", longopts);
        g.setOpterr(false); // We'll do our own error handling


        // c is getopt's return code: an option letter, 1 for a non-option argument, ':' or '?' for
        // errors, -1 when done.
        int c;
        String arg;
        while ((c = g.getopt()) != -1) {
            switch (c) {
                // A later non-option argument replaces an earlier one, so only the last is kept as
                // the input file.
                case 1:
                    // non-option argument: the input file
                    prisavex.FPC_FILE_PATH = g.getOptarg();
                    break;
                case ':':
                    System.err.println("You need an argument for option " + (char) g.getOptopt());
                    break;
                case 'c':
                    arg = g.getOptarg();
                    try {
                        File fc = new File(arg);
                        // A missing file only prints a message; the path is still stored below for
                        // loadProperties.
                        if (!fc.exists()) throw new FileNotFoundException();
                    } catch(Exception ex)
                    {
                        System.err.println(String.format("config file %1$s does not exist", arg));
                    }
                    System.err.println(String.format("setting config file to %s\n",arg));
                    prisavex.CONFIG_FILE_PATH = arg;
                    
                    break;
                case 'f':
                  arg = g.getOptarg();
                      try {
                          // valueOf needs the exact constant name, case included; an unknown name
                          // only prints a message and leaves the current device selected.
                          prisavex.SelectedOutputDevice = prisavex.outputDevice.valueOf(arg);
                          
                      } catch(Exception ex) {
                          System.err.println(String.format("format %1$s is not supported", arg));
                      }
                  
                  break;
                case 'd':
                    prisavex.JOB_DRAW = true;
                    break;
                case 'm':
                    prisavex.JOB_MILL = true;
                    break;
                case 'r':
                    prisavex.JOB_DRILL = true;
                    break;
                case 'x':
                    INVERT_X_AXIS = true;
                    break;
                case 'u':
                    prisavex.JOB_CUT = true;
                    break;
                case 'e':
                    arg = g.getOptarg();
                   // An unparsable depth ends the program with exit status 1, unlike the other bad
                   // options, which only print a message.
                   double depth = 0;
                    try {
                       depth = Double.parseDouble(arg);
                   } catch(Exception ex)
                   {
                       System.err.println(String.format("unable to parse value %1$s", arg));
                       System.exit(1);
                   }
                   
                   // currently use just one depth for both, mill & drill
                   Z_DRILL_DEPTH_IN_MM = depth;
                   Z_MILL_DEPTH_IN_MM = depth;
                   break;
                case 'l':
                  arg = g.getOptarg();
                  // "top" and "bottom" get " copper" appended, e.g. -l top gives "top copper".
                  // Names ending in "copper" or starting with "inner" are kept as given. Anything
                  // else returns from main before processing.
                  if ((arg.equals("top")) || (arg.equals("bottom"))) {
                    prisavex.SelectedLayerName = arg + " copper";
                  } else if (arg.endsWith("copper") || arg.startsWith("inner")) {
                     prisavex.SelectedLayerName = arg; 
                  } else {
                      System.err.println(String.format("layer %1$s is not supported", arg));
                      return;
                  }
                  break;
                case 'o':
                  arg = g.getOptarg();
                      try {
                          // If opening fails the writer keeps its earlier value; while it stays
                          // null, output goes to stdout.
                          prisavex.s_buffWriter = new BufferedWriter(new FileWriter(arg));
                      } catch(Exception ex) {
                          System.err.println(String.format("unable to open %1$s for writing", arg));
                      }
                  
                  break;
                case 'h':
                    // Returns at once, so options after -h are not parsed and nothing is
                    // processed.
                    Main.DumpUsageInfo();
                  return;

                case '?':
                   // With opterr off, unknown options land here, are reported, and parsing
                   // continues.
                   System.err.println("The option '" + (char) g.getOptopt() + "' is not valid");
                    break;

                default:
                    System.err.println("getopt() returned " + c);
            }
        } // end while      
           
       // Runs before the command-line values are stored in prisavex, so that they override it.
       prisavex.loadProperties();

        // values that were specified by command line parameters set -
        // the rest could be loaded from config file - properties
        if (INVERT_X_AXIS != null) {
            prisavex.INVERT_X_AXIS = INVERT_X_AXIS;
        }

        if (Z_MILL_DEPTH_IN_MM != null) {
            prisavex.Z_MILL_DEPTH_IN_MM = Z_MILL_DEPTH_IN_MM;
        }
 
        if (Z_DRILL_DEPTH_IN_MM != null) {
            prisavex.Z_DRILL_DEPTH_IN_MM = Z_DRILL_DEPTH_IN_MM;            
        }
        
        // Reports arguments getopt left unparsed, such as those after "--".
        for (int i = g.getOptind(); i < args.length; i++) {
           System.err.println("Non option argv element: " + args[i] + "\n");
        }        

        // With no arguments at all, only usage is shown; properties have already been loaded by
        // then.
        if (args.length < 1) {
            DumpUsageInfo();
            return;
        }

        prisavex fconv = new prisavex();
        fconv.Process();

        // Closing a BufferedWriter flushes its buffer to the file; a failure here is ignored.
        if (prisavex.s_buffWriter != null) {
            try {
                prisavex.s_buffWriter.close();
            } catch (Exception ex) {
            } 
        } 
                
    }
}
