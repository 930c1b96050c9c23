/*
 * Walks the entries of one directory, oldest modification first, and hands each one whose name has
 * the given prefix and suffix to a callback, returning how many matched. main is a small driver
 * that prints every path.
 */
package com.pritadex.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class FiledirIter { 
	File dir;

	public FiledirIter(String _dir) { 
		dir = new File(_dir);
	}

	public int perform
	(IfaceFilePerform iface, String prefix, String suffix, Object p) {

		int count = 0;

		try { 
			if (!dir.isDirectory()) { 
				return 0;
			}

			File files[] = dir.listFiles();

			// Orders by lastModified ascending; Arrays.sort on objects is stable, so ties keep the
			// listing order.
			Arrays.sort(files, new Comparator<File>() {
			   public int compare(File f1, File f2)
				{
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
			   } 
			}); 
			
			for (File file: files) { 
				String name = file.getName();

				// An empty prefix and suffix match every name, which main relies on.
				if (!name.startsWith(prefix) || !name.endsWith(suffix)) { 
					continue;
				}

				// The count rises before the callback runs, so a file whose callback throws
				// IOException is still counted and ends the loop.
				count++;
				iface.filePerform(dir.getAbsolutePath() + File.separator + name, p);
			}
		}
		catch (FileNotFoundException x) { 
			System.err.println(x.getMessage());
		}
		catch (IOException x) { 
			System.err.println(x.getMessage());
		}
		catch (IllegalArgumentException x) { 
		}

		return count;
	}

	public static final void main(String argv[]) throws IOException { 

		if (argv.length < 1) { 
			System.err.println("\nUso:"); 
			System.err.println("\tshell$ java "+FiledirIter.class.getName()+" <DIR>\n");
			System.exit(1);
		}

		IfaceFilePerform perform = new IfaceFilePerform() {

			public int filePerform(String fname, Object p) throws IOException { 
				System.out.println(fname);
				return 0;
			}
		};

		FiledirIter iter = new FiledirIter(argv[0]);

		iter.perform(perform, "", "", null);
	}
}
