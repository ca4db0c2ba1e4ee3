<?php
// Stand-in for the web site's upload script that the applets post to, served by
// `php -S 127.0.0.1:8080 -t stubs`. It stores the files posted as userfile[N] in stubs/uploads/
// and answers a page that lists each stored file with its size, and the session_id query
// parameter when there is one.
$dir = __DIR__ . '/uploads';
if (!is_dir($dir)) {
    mkdir($dir, 0777, true);
}
echo "<html><body><h3>Upload received</h3>\n";
if (isset($_GET['session_id'])) {
    echo "<p>session_id: " . htmlspecialchars($_GET['session_id']) . "</p>\n";
}
echo "<ul>\n";
if (isset($_FILES['userfile'])) {
    foreach ($_FILES['userfile']['name'] as $i => $name) {
        $target = $dir . '/' . basename($name);
        if (!move_uploaded_file($_FILES['userfile']['tmp_name'][$i], $target)) {
            echo "<li>" . htmlspecialchars($name) . ": not stored</li>\n";
            continue;
        }
        echo "<li>" . htmlspecialchars($name) . " (" . filesize($target) . " bytes)</li>\n";
    }
}
echo "</ul></body></html>\n";
