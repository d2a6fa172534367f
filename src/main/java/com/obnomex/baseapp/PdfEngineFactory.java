/*
 * Builds a pages map for a content directory. It first tries the PDF-based PagesMap and, if that
 * constructor throws anything, falls back to an HTML map read from content.xml in the same
 * directory. The HTML map turns each page element into an HtmlPage that points at the element's
 * path attribute. It also collects that page's article paths as extra files. A page reports itself
 * available once its own file and all its article files exist, or at once when its path contains
 * "http:". Availability is stored both in the page's loaded flag and in the map's shared
 * pageLoaded array.
 */
package com.obnomex.baseapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.obnomex.pdf.PagesMapFactory;
import com.obnomex.pdf.engine.PagesMap;

public class PdfEngineFactory extends PagesMapFactory
{

    /**
     * Any Throwable from the PDF constructor is swallowed and taken to mean the directory is not a
     * PDF one. If the HTML attempt also throws, the stack trace is printed and null is returned,
     * so callers have to handle a null map.
     */
    @Override
    public PagesMap createPagesMap(File f) 
    {
        PagesMap m = null;
    	try
    	{
    		m = new PagesMap(f);
    	}
    	catch(Throwable t)
    	{
    		// kein PDF-Verzeichnis, HTML wird versucht
    	}
    	if(m != null)
    		return m;
    	
    	// Reached only when the PDF map could not be built.
    	try
    	{
    		return new HtmlPagesMap(f);
    	}
    	catch(Throwable t)
    	{
    		t.printStackTrace();
    		return null;
    	}
    	
    }

    /**
     * The constructor fills rootDir, pageCount, pageLoaded and pages, which it uses as inherited
     * fields. A missing content.xml raises IllegalArgumentException, while IO and parser errors
     * propagate to createPagesMap, which catches them.
     */
    protected class HtmlPagesMap extends PagesMap
    {


        public HtmlPagesMap(File rDir) throws IOException, ParserConfigurationException, SAXException
        {
            super();
            String name;
            this.rootDir = rDir;
            name = rDir.getName();
            File contentFile = new File(rDir,"content.xml");
            
            if (!contentFile.exists())
                throw new IllegalArgumentException("RHPHtmlPPDPagesMap: tocXmlFile(" + contentFile.getAbsolutePath() + ") does not exist");

            // External general and parameter entities are switched off before parsing. A parser
            // that rejects either feature keeps its defaults, because that exception is ignored.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // externe Entities nicht auflösen
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ignore)
            {
            }

            Document doc = factory.newDocumentBuilder()
                    .parse(new FileInputStream(contentFile));
            Element root = doc.getDocumentElement();
            String attr = root.getAttribute("version");
            attr = root.getAttribute("date");
            attr = root.getAttribute("id");
            // getElementsByTagName finds page elements at any depth below the root, in document
            // order. The loop index i is therefore the position used in both the pages and
            // pageLoaded arrays sized below.
            NodeList pages = root.getElementsByTagName("page");
            pageCount = pages.getLength();
            pageLoaded = new boolean[pageCount];
            this.pages = new Page[pageCount];
            Page page;
            String no;
            String ti;
            String ty;
            for (int i = 0; i < pages.getLength(); i++)
            {
                Element pElem = (Element) pages.item(i);
                // no auslesen..
                no = pElem.getAttribute("nr");
                ti = pElem.getAttribute("title");
                ty = pElem.getAttribute("type");
                String path = pElem.getAttribute("path");

                // The page file is the path attribute resolved against rootDir.
                page = new HtmlPage(i, path);
                this.pages[i] = page;
                //<article path="/editor/article_658398343.html"/>
                //check für articles:
                NodeList articles = pElem.getElementsByTagName("article");
                // Articles are searched at any depth inside the page element. Those whose path
                // attribute is missing or empty are skipped, because DOM returns "" for an absent
                // attribute. Every other article file must exist for checkAvailable to succeed.
                for (int j = 0; j < articles.getLength(); j++)
                {
                    Element a = (Element) articles.item(j);
                    if (a != null)
                    {
                        path = a.getAttribute("path");
                        if (path != null && path.length() > 0)
                        {
                            ((HtmlPage) page).files.add(new File(rootDir, path));
                        }
                    }
                }
            }
        }


        /**
         * A page backed by one main file plus any number of article files, all resolved under the
         * map's rootDir.
         */
        class HtmlPage extends Page
        {

            //lokale file ODER http-Adresse
            File pageFile;
            List<File> files = new ArrayList<File>();


            protected HtmlPage(int index, String ename)
            {
                super(index, index+1);
                pageFile = new File(rootDir, ename);
            }

            @Override
            public boolean checkAvailable()
            {
                if(pageFile.getAbsolutePath().contains("http:"))
                {
                    //für http brauch das nix
                    loaded = true;
                    pageLoaded[index] = loaded;
                    return true;
                }
                // Returns false on the first missing file and leaves loaded and pageLoaded
                // unchanged, so a later call can still succeed once the files appear.
                if (!pageFile.exists()) return false;
                for(File f : files)
                    if(!f.exists()) return false;
                loaded = true;
                pageLoaded[index] = loaded;
                return true;
            }

        }
    }
}
