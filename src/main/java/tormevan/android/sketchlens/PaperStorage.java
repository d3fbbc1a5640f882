/*
 * Keeps the paper sets in a static list and serializes the whole list to the private file
 * ".papers" after every change. init loads the list once. readSharingList deserializes it or, if
 * that leaves it null, generates four default sets and saves them. addSet appends a set with a
 * unique id and bumps "pref_nb_sets", while add and use change a set's remaining count. Reads and
 * writes of the file synchronize on syncObject.
 */
package tormevan.android.sketchlens;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class PaperStorage {

	static final int DEFAULT_NB_PAPERS=4;
	static ArrayList<Paper> paperList;

	/**
	 * -1 means not yet read. getCount fills it from preferences on its first call and returns the
	 * cached value afterwards.
	 */
	static int real_nb_sets=-1;

	static Object syncObject=new Object();
	public static void init(Context context){
		if(paperList==null){
			readSharingList(context);
		}
	}

	public static int getCount(){
		if(real_nb_sets<0)
			real_nb_sets=MainActivity.pref.getInt("pref_nb_sets",DEFAULT_NB_PAPERS);
		return real_nb_sets;
	}

	public static void print(){
		Log.v("PAPER", "PRINT");
		for(int i=0;i<paperList.size();i++){
			Log.v("PAPER", ""+i+"=>"+paperList.get(i).nbLeft);
		}
	}

	public static void writeSharingList(Context context){
		synchronized(syncObject){
			Log.v("WRITE", "LIST");
			// Each write overwrites the file with the full list. Failures are only printed, and
			// callers are not told.
			try (FileOutputStream fos = context.openFileOutput(".papers", Context.MODE_PRIVATE)) {
				ObjectOutputStream os;
				os = new ObjectOutputStream(fos);
				os.writeObject(paperList);
				os.close();
				Log.v("LIST", "WRITTEN");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void addSet(Activity context, String id, String label, int free, int tier) {

		Iterator<Paper> i = paperList.iterator();
		Paper p;
		while (i.hasNext()) {
			p = i.next();

			// A set whose id matches an existing one is rejected with no change to the list, file
			// or preferences. Entries with a null id never match.
			if(p.id!=null&&p.id.equals(id)){
				Log.v("ERROR","paper set ID already exists");
				return;
			}

		}
		Paper newSet;
		// A new set starts locked, limited and outside the app, with free uses remaining.
		paperList.add(newSet = new Paper(label, false, false, free, false));
		newSet.tier=tier;

		newSet.setID(id);

		writeSharingList(context);


		if (real_nb_sets < 0)
			real_nb_sets = MainActivity.pref.getInt("pref_nb_sets",
					DEFAULT_NB_PAPERS);

		Log.v("ADD PAPER", label);

		MainActivity.editor.putInt("pref_nb_sets",
				MainActivity.pref.getInt("pref_nb_sets", DEFAULT_NB_PAPERS) + 1);

		MainActivity.editor.commit();

	}

	public static void add(Activity context, Paper paper, int number){
		// The count is added even to unlimited sets, whose count use never reads.
		paper.nbLeft+=number;
		writeSharingList(context);
	}

	public static boolean use(Context context,Paper paper){
		if(!paper.unlimited){
			// There is no lower bound: a set at 0 goes to -1. The result is true only while uses
			// remain after this one, so 2 becomes 1 and returns true, and 1 becomes 0 and returns
			// false.
			paper.nbLeft--;
			writeSharingList(context);
			return paper.nbLeft>0;
		}
		return true;
	}

	public static void readSharingList(Context context){

		synchronized(syncObject){			
			try (FileInputStream fis = context.openFileInput(".papers")) {
				ObjectInputStream is;
				is = new ObjectInputStream(fis);
				// A missing or unreadable file is caught below and leaves paperList null, which
				// triggers the defaults.
				paperList = (ArrayList<Paper>) is.readObject();
				is.close(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(paperList==null){
			Log.v("PAPER", "GENERATE");
			Random r=new Random();
			paperList=new ArrayList<Paper>();
			// Each index adds exactly one set: Clean (unlimited), then Pascha with 4 uses,
			// Reclaimed with 4 and Abstract with 3. All four are unlocked and inside the app.
			for(int i=0;i<DEFAULT_NB_PAPERS;i++){
				int i1=r.nextInt(3)+3;
				if(i==0){
					Paper paper=new Paper("Clean",true,true,-1,true);
					paper.images=new int[]{R.drawable.paper_mini_default1,R.drawable.paper_mini_default2,R.drawable.paper_mini_default3,R.drawable.paper_mini_default4,R.drawable.paper_mini_default5};
					paper.bigImages=new int[]{R.drawable.paper_default1,R.drawable.paper_default2,R.drawable.paper_default3,R.drawable.paper_default4,R.drawable.paper_default5};
					paper.id="clean";
					paperList.add(paper);
				}
				if(i==1){
					int i2=r.nextInt(3)+3;
					Paper paper=new Paper("Pascha",true,false,4,true);
					paper.images=new int[]{R.drawable.paper_mini_pascha1,R.drawable.paper_mini_pascha2,R.drawable.paper_mini_pascha3,R.drawable.paper_mini_pascha4,R.drawable.paper_mini_pascha5};
					paper.bigImages=new int[]{R.drawable.paper_pascha1,R.drawable.paper_pascha2,R.drawable.paper_pascha3,R.drawable.paper_pascha4,R.drawable.paper_pascha5};
					paper.id="pascha";
					paperList.add(paper);
				}
				else
					if(i==2){
						Paper paper=new Paper("Reclaimed",true,false,4,true);
						paper.images=new int[]{R.drawable.paper_mini_recycle1,R.drawable.paper_mini_recycle2,R.drawable.paper_mini_recycle3,R.drawable.paper_mini_recycle4,R.drawable.paper_mini_recycle5};
						paper.bigImages=new int[]{R.drawable.paper_recycle1,R.drawable.paper_recycle2,R.drawable.paper_recycle3,R.drawable.paper_recycle4,R.drawable.paper_recycle5};
						paper.id="reclaimed";
						paperList.add(paper);
					}
					else
						if(i==3){
							int i2=r.nextInt(3)+3;
							Paper paper=new Paper("Abstract",true,false,3,true);
							paper.images=new int[]{R.drawable.paper_mini_abstract1,R.drawable.paper_mini_abstract2,R.drawable.paper_mini_abstract3,R.drawable.paper_mini_abstract4,R.drawable.paper_mini_abstract5};
							paper.bigImages=new int[]{R.drawable.paper_abstract1,R.drawable.paper_abstract2,R.drawable.paper_abstract3,R.drawable.paper_abstract4,R.drawable.paper_abstract5};
							paper.id="abstract";
							paperList.add(paper);
						}

			}
			// Saving the defaults at once means the next launch deserializes them instead of
			// regenerating.
			writeSharingList(context);
		}
		print();
	}

	public static Paper get(int index){
		// The index is a list position; one outside the list throws IndexOutOfBoundsException.
		return paperList.get(index);
	}

}
